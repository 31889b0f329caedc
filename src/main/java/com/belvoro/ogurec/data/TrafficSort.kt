package com.belvoro.ogurec.data

// тип сортировки списка доменов
enum class TrafficSort { COUNT, DATE }
