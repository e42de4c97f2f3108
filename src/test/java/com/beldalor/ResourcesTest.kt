package com.beldalor

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: these classes need only a Context, not the whole app with its network.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    @Test
    fun stringLookupsByTheGivenIdsFindTheirTexts() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertEquals(0x7f0d001f, R.string.app_name)
        assertEquals("BeldaLor", context.getString(R.string.app_name))
        assertEquals("Copy", context.getString(0x7f0d0124))
    }
}
