/*
 * Exercises the contacts list and its add menu. It covers listed contacts with their last message
 * and unread count, manual entry with its checks, a pasted contact code, a QR picture fed to the
 * scanner, a scanner with no camera, and the app's own QR code read back from the screen. Contacts
 * for the code and QR tests come from newIdentity, so each one has a real key without a second app
 * running. Screens open through ScreenTest's show, and opened chats are recorded so the test can
 * find the new contact's id.
 */
package com.beldalor.ui

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beldalor.crypto.ContactQrPayload
import com.beldalor.network.newIdentity
import com.beldalor.util.QrCodeGenerator
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode, so captureToImage returns real pixels for the QR decoder.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsScreenTest : ScreenTest() {
    /**
     * Contact ids passed to onOpenChat, in order; every successful add ends up here.
     */
    private val openedChats = mutableListOf<Long>()

    private fun showContacts() = show {
        ContactsScreen(
            onOpenChat = { openedChats += it },
            onOpenGroupChat = {},
            onOpenGroupInvite = {},
            onNavigateEdit = {},
            onNavigateSettings = {},
            onNavigateQrScan = {},
        )
    }

    private fun openAddMenu(entry: String) {
        compose.onNodeWithContentDescription("Add contact").performClick()
        compose.onNodeWithText(entry).performClick()
    }

    /**
     * A fresh identity under its own preferences gives the payload a real public key and
     * fingerprint.
     */
    private fun peerPayload(name: String, port: Int): ContactQrPayload {
        val peer = newIdentity(app, name)
        return ContactQrPayload(name, peer.publicKeyBase64, "127.0.0.1:$port", peer.fingerprint)
    }

    @After
    fun noCamera() {
        // Clears the fed picture so the scanner in a later test does not see it.
        System.clearProperty("beldalor.camera.image")
    }

    @Test
    fun listShowsStoredContactWithLastMessageAndUnreadCount() {
        runBlocking {
            val id = app.contactRepository.addManual("Alice", "127.0.0.1", 9301).getOrThrow()
            app.messageRepository.saveIncomingText(id, "See you at noon")
            app.messageRepository.saveIncomingText(id, "Bring the key")
            app.contactRepository.addManual("Bob", "127.0.0.2", 9304).getOrThrow()
        }
        showContacts()
        waitForText("Alice")
        compose.onNodeWithText("Bring the key").assertExists()
        // Two incoming messages to Alice show as an unread count of 2, next to the newer text.
        compose.onNodeWithText("2").assertExists()
        // Scrolled to its end, the list shows the last row's menu clear of the + button.
        compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        compose.onAllNodesWithContentDescription("Options").onLast().performClick()
        compose.onNodeWithText("Edit").assertExists()
        // The open menu must be the row's Options menu, not the add menu behind the + button.
        compose.onNodeWithText("Enter manually").assertDoesNotExist()
    }

    @Test
    fun manualAddRefusesEmptyNameAndBadKeyThenAddsTheContact() {
        showContacts()
        openAddMenu("Enter manually")
        // Only an address is given and no name, so the screen refuses before anything is stored.
        compose.onNode(field("LAN IP address")).performTextInput("127.0.0.1")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Enter a contact name").assertExists()

        compose.onNode(field("Name")).performTextInput("Bob")
        compose.onNode(field("Public key")).performTextInput("not a key")
        compose.onNodeWithText("Add").performClick()
        // The repository's own message for a key that does not decode.
        waitForText("Nieprawidłowy klucz publiczny")

        // Once the key is cleared, the same entry is added, so an empty key passes where an
        // undecodable one does not.
        compose.onNode(field("Public key")).performTextClearance()
        compose.onNodeWithText("Add").performClick()
        waitFor { openedChats.isNotEmpty() }
        waitForText("Bob")
        assertEquals("Bob", runBlocking { app.contactRepository.getById(openedChats.single()) }?.name)
    }

    @Test
    fun pastedCodeOpensConfirmDialogAndAddsTheContact() {
        val payload = peerPayload("Carol", 9302)
        showContacts()
        openAddMenu("Paste code")
        compose.onNode(field("Contact code")).performTextInput(payload.toUriString())
        // The first Add reads the code and opens a confirmation; the second Add, inside the
        // dialog, adds the contact.
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Add this contact?").assertExists()
        compose.onNodeWithText("Add").performClick()
        waitFor { openedChats.isNotEmpty() }
        val contact = runBlocking { app.contactRepository.getById(openedChats.single()) }!!
        assertEquals(payload.publicKey, contact.publicKey)
        waitForText("Carol")
    }

    @Test
    fun scannerFedAContactQrPictureAddsThatContact() {
        val payload = peerPayload("Dave", 9303)
        val picture = File.createTempFile("contact-qr", ".png").apply { deleteOnExit() }
        // Encodes the payload's URI as a QR bitmap and saves it as a PNG.
        picture.outputStream().use { QrCodeGenerator.generate(payload.toUriString()).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The scanner reads this picture in place of a camera; noCamera clears it again
        // afterwards.
        System.setProperty("beldalor.camera.image", picture.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // As MainActivity joins them: the scan goes to the contacts view model, then back to the list.
        show {
            // One view model is shared by both screens, so the scan result becomes the
            // confirmation dialog on the list.
            val contactsViewModel: ContactsViewModel = viewModel()
            var scanning by remember { mutableStateOf(true) }
            if (scanning) {
                QrScannerScreen(onScanned = { contactsViewModel.onQrScanned(it); scanning = false }, onBack = {})
            } else {
                // The positional arguments follow the order of the named ones in showContacts,
                // plus the shared view model.
                ContactsScreen({ openedChats += it }, {}, {}, {}, {}, {}, contactsViewModel)
            }
        }
        waitForText("Add this contact?")
        compose.onNodeWithText("Dave").assertExists()
        compose.onNodeWithText("Add").performClick()
        waitFor { openedChats.isNotEmpty() }
        val contact = runBlocking { app.contactRepository.getById(openedChats.single()) }!!
        assertEquals(payload.publicKey, contact.publicKey)
    }

    @Test
    fun scannerWithoutCameraShowsItsMessage() {
        // Camera permission is granted but no picture is fed, and the scanner must then show its
        // message.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        show { QrScannerScreen(onScanned = {}, onBack = {}) }
        waitForText("Could not start the camera")
    }

    @Test
    fun myQrDialogShowsCodeOfTheOwnPayload() {
        showContacts()
        openAddMenu("Show my QR code")
        val image = compose.onNodeWithContentDescription("QR code").captureToImage().asAndroidBitmap()
        // The captured image's ARGB pixels, row by row, in the layout RGBLuminanceSource expects.
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        // ZXing decodes the QR code shown on screen, and the text must parse back into a payload
        // that carries the app's own identity and broadcast name.
        val text = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))),
        ).text
        val shown = ContactQrPayload.fromUriString(text)!!
        assertEquals(app.identityManager.fingerprint, shown.fingerprint)
        assertEquals(app.identityManager.publicKeyBase64, shown.publicKey)
        assertEquals(app.broadcastName(), shown.name)
    }
}
