/*
 * Renames a stored contact through the contact edit screen and then deletes it after its
 * confirmation dialog, checking the repository after each step. The callbacks set flags that the
 * test waits on.
 */
package com.beldalor.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.bundleOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContactEditScreenTest : ScreenTest() {
    @Test
    fun renamesTheContactThenDeletesItAfterConfirming() {
        // A manual contact with a LAN address, added straight to the repository.
        val id = runBlocking { app.contactRepository.addManual("Erin", "127.0.0.1", 9304).getOrThrow() }
        var saved = false
        var changed = false
        // The route's contactId argument, as the contact/{contactId} entry hands it to the view model.
        show(bundleOf("contactId" to id)) { ContactEditScreen(onBack = { saved = true }, onChanged = { changed = true }) }
        waitForText("Erin")

        compose.onNode(field("Name")).performTextReplacement("Erin Moss")
        // Scrolled to first, as the button may lie outside the visible part of the screen.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitFor { saved }
        assertEquals("Erin Moss", runBlocking { app.contactRepository.getById(id) }?.name)

        compose.onNodeWithText("Delete contact").performScrollTo().performClick()
        compose.onNodeWithText("Delete contact?").assertExists()
        // The first click only opens the dialog; this click confirms it.
        compose.onNodeWithText("Delete").performClick()
        waitFor { changed }
        assertNull(runBlocking { app.contactRepository.getById(id) })
    }
}
