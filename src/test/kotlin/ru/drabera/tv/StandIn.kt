package ru.drabera.tv

import stubs.server.Server

/** One server stand-in for all tests; Api is pointed at it through the limbo.base setting. */
object StandIn {
    val server: Server by lazy { Server().start().also { System.setProperty("limbo.base", it.url) } }
}
