/*
 * Carries an HTTP status, or 0 for an interrupted download.
 */
package ru.drabera.tv

class ApiError(message: String, val code: Int) : Exception(message)
