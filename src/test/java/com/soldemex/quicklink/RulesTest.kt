/*
 * Checks two rules directly, without launching the app: SettingFragment.isNewerVersion and
 * ManualResetEvent's wait, set and reset.
 */
package com.soldemex.quicklink

import com.soldemex.quicklink.common.ManualResetEvent
import com.soldemex.quicklink.fragments.SettingFragment
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in Robolectric's sandbox, as coroutines load Android's classes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun newerVersionComparesPartsAsNumbers() {
        // True when the second version is newer: parts compare as numbers, so 1.10 beats 1.2.9, a
        // missing part equals 0, and beta ranks below 1.
        assertTrue(SettingFragment.isNewerVersion("1.2.9", "1.10"))
        assertTrue(SettingFragment.isNewerVersion("1.2.beta", "1.2.1"))
        assertFalse(SettingFragment.isNewerVersion("1.2", "1.2.0"))
        assertFalse(SettingFragment.isNewerVersion("2.0", "1.9.9"))
    }

    @Test
    fun resetEventReleasesWaitersOnlyWhileSet() = runBlocking {
        val event = ManualResetEvent()
        assertFalse(event.waitOne(50))
        // Started before set, this waiter blocks until set releases it with true; the event then
        // stays set until reset.
        val waiter = async { event.waitOne(5000) }
        Thread.sleep(50)
        event.set()
        assertTrue(waiter.await())
        assertTrue(event.waitOne(10))
        event.reset()
        assertFalse(event.waitOne(50))
    }
}
