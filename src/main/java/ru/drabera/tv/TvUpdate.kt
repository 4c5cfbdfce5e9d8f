package ru.drabera.tv

/** Описание обновления лаунчера, полученное с сервера. */
class TvUpdate(val code: Long, val name: String, val url: String, val sha256: String, val size: Long)
