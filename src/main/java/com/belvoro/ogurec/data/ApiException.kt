package com.belvoro.ogurec.data

/** Ошибка бэкенда с HTTP-кодом. */
class ApiException(val code: Int, message: String) : Exception(message)
