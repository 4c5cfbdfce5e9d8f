/*
 * Chooses the Russian text when Api.lang is "ru", otherwise English.
 */
@file:JvmName("ApiKt")

package ru.drabera.tv

fun tr(ru: String, en: String): String = if (Api.lang == "ru") ru else en
