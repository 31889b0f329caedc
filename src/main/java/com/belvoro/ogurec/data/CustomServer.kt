package com.belvoro.ogurec.data

/** Сервер, добавленный пользователем вручную. Хранится локально. */
data class CustomServer(
    val id: String,
    val name: String,
    val raw: String,
    val icon: String = "icon_self",
)
