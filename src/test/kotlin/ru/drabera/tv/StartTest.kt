/*
 * Checks that a fresh start shows version 1.0.6 with a placeholder, and within a second of device
 * time a six-digit sign-in code.
 */
package ru.drabera.tv

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Screen

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnTheLoginCodeWithTheVersion() {
        StandIn.server
        val s = Screen()
        assertTrue(s.texts().toString(), "1.0.6" in s.texts() && "…" in s.texts())
        s.settle(1000)
        assertTrue(s.texts().toString(), s.texts().any { it.matches(Regex("\\d{6}")) })
    }
}
