/*
 * Tests `LanTransport` between two loopback instances, A and B, each with its own identity,
 * session crypto, chunk assembler and a packet collector that replies as the app does. `setUp`
 * builds both; B's server port is fixed when the test object is created so that A can connect to
 * it. Every packet each side receives is pushed into that side's channel, and `next` skips packets
 * until one of the wanted type arrives. Most tests connect A to B first and then check one kind of
 * traffic: the fingerprint handshake, encrypted text with its ack, chunked files, bundles, long
 * group text and disconnect.
 */
package com.beldalor.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.beldalor.crypto.IdentityManager
import com.beldalor.crypto.KeyFingerprint
import com.beldalor.crypto.SessionCrypto
import com.beldalor.messaging.ChunkAckWaiter
import com.beldalor.messaging.FileChunkAssembler
import com.beldalor.messaging.TransferProgressTracker
import com.beldalor.util.PeerAddress
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Two transports on loopback, each with its own identity, joined as the app joins them. */
// A plain Application: the transports are joined here by hand, without the whole app's network.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LanTransportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * IO scope for the packet collectors; the SupervisorJob keeps one failing collector from
     * cancelling the other, and `tearDown` cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var idA: IdentityManager
    private lateinit var idB: IdentityManager
    private lateinit var a: LanTransport
    private lateinit var b: LanTransport
    private val portB = freeTcpPort()
    /**
     * Unlimited channels, so a collector's `send` never suspends while a test is not reading.
     */
    private val atA = Channel<IncomingPacketEnvelope>(Channel.UNLIMITED)
    private val atB = Channel<IncomingPacketEnvelope>(Channel.UNLIMITED)

    @Before
    fun setUp() {
        idA = newIdentity(context, "a")
        idB = newIdentity(context, "b")
        a = transport(freeTcpPort(), idA, idB, contactIdOfPeer = 2L, atA)
        b = transport(portB, idB, idA, contactIdOfPeer = 1L, atB)
    }

    @After
    fun tearDown() {
        a.stop()
        b.stop()
        scope.cancel()
    }

    /**
     * Hooks and replies as BeldaLorApp and MessageDispatcher set them: the peer's fingerprint binds
     * its socket, TEXT2 is acked and file chunks are assembled and acked on the socket they came on.
     */
    private fun transport(
        port: Int,
        own: IdentityManager,
        peer: IdentityManager,
        contactIdOfPeer: Long,
        received: Channel<IncomingPacketEnvelope>,
    ) = LanTransport(port) { }.apply {
        // Each transport assembles chunks in its own cache directory, named by port, so A and B
        // never share partial files.
        val assembler = FileChunkAssembler(File(context.cacheDir, "chunks$port"))
        chunkAckWaiter = ChunkAckWaiter()
        transferProgressTracker = TransferProgressTracker()
        sessionCrypto = SessionCrypto(own, peer.publicKeyBase64)
        setLocalFingerprint { own.fingerprint }
        // The verification hook accepts only the expected peer's fingerprint and, on a match,
        // binds that socket to the peer's contact id.
        setOnLanPeerVerified { fp, socket ->
            KeyFingerprint.matches(fp, peer.fingerprint).also { if (it) bindContact(contactIdOfPeer, socket) }
        }
        // Started undispatched, so collection is already under way before `startServer` is called.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            incomingPackets.collect { envelope ->
                when (val p = envelope.packet) {
                    is IncomingPacket.Text2 -> sendAck(AckStatus.DELIVERED, p.messageId, envelope.replySocket)
                    is IncomingPacket.ChunkAck -> chunkAckWaiter?.complete(p.messageId, p.chunkIndex)
                    is IncomingPacket.File2Chunk -> {
                        // A chunk is acked only when the assembler accepts it, and once all chunks
                        // are in, the whole file is forwarded as an extra envelope.
                        val result = assembler.ingest(contactIdOfPeer, p)
                        if (result.accepted) sendChunkAck(p.messageId, p.chunkIndex, envelope.replySocket)
                        result.assembled?.let { received.send(IncomingPacketEnvelope(it, envelope.replySocket)) }
                    }
                    else -> Unit
                }
                // Every packet, chunks and acks included, is forwarded as well, so readers must
                // skip packet types they do not expect.
                received.send(envelope)
            }
        }
        startServer()
    }

    /**
     * Returns the result of A's connect to B; the fingerprint A expects from B can be overridden.
     */
    private fun connectAToB(expectedFp: String = idB.fingerprint) = runBlocking {
        a.connect(PeerAddress("127.0.0.1", portB), null, expectedFp)
    }

    /**
     * Reads and drops envelopes until one holds a `T`, then returns the packet with its envelope.
     */
    private inline fun <reified T : IncomingPacket> Channel<IncomingPacketEnvelope>.next(): Pair<T, IncomingPacketEnvelope> =
        runBlocking {
            withTimeout(TIMEOUT_MS) {
                var e = receive()
                while (e.packet !is T) e = receive()
                e.packet to e
            }
        }

    /**
     * Polls `check` every 20 ms until it holds or the timeout ends the wait.
     */
    private fun awaitState(check: () -> Boolean) = runBlocking {
        withTimeout(TIMEOUT_MS) { while (!check()) delay(20) }
    }

    @Test
    fun handshakeRefusesWrongFingerprintAndBindsTheRightPeer() {
        // A transport that has no check of its peers set yet keeps none of them.
        val portUnchecked = freeTcpPort()
        // This transport presents B's fingerprint but has no peer-verification hook set.
        val unchecked = LanTransport(portUnchecked) { }.apply { setLocalFingerprint { idB.fingerprint }; startServer() }
        try {
            // The connect itself succeeds because the fingerprint matches, yet A then ends up
            // disconnected and the unchecked side never reports a connection.
            assertTrue(runBlocking { a.connect(PeerAddress("127.0.0.1", portUnchecked), null, idB.fingerprint) })
            awaitState { !a.isConnected.value }
            assertFalse(unchecked.isConnected.value)
        } finally {
            unchecked.stop()
        }

        // Expecting A's own fingerprint from B fails the handshake and leaves A unconnected.
        assertFalse(connectAToB(expectedFp = idA.fingerprint))
        assertFalse(a.isConnected.value)

        assertTrue(connectAToB())
        assertTrue(a.isConnected.value)
        assertEquals("127.0.0.1", a.connectedPeerHost)
        // B binds A's socket to contact 1 through its verification hook.
        awaitState { b.isConnected.value && b.boundContactId == 1L }
    }

    @Test
    fun encryptedText2ArrivesAndItsAckComesBackOnTheSameSocket() {
        assertTrue(connectAToB())
        // Expiry one hour ahead.
        val expiresAt = System.currentTimeMillis() + 3_600_000L
        val meta = MessageMeta("r1", "quoted", expiresAt)
        assertTrue(runBlocking { a.sendText2("m1", "hello", meta) })

        val (text, _) = atB.next<IncomingPacket.Text2>()
        // Reply id, quoted text and expiry all arrive unchanged along with the id and body.
        assertEquals(IncomingPacket.Text2("m1", "hello", "r1", "quoted", expiresAt), text)
        val (ack, envelope) = atA.next<IncomingPacket.Ack>()
        assertEquals(IncomingPacket.Ack(AckStatus.DELIVERED, "m1"), ack)
        // The ack came back over A's connection to B's server port.
        assertEquals(portB, envelope.replySocket.port)

        // Sealed under another key, a packet does not decrypt at B and is dropped: it went encrypted.
        a.sessionCrypto = SessionCrypto(idA, newIdentity(context, "c").publicKeyBase64)
        // B cannot decrypt m2 and drops it, so the next Text2 it sees is m3; a plaintext m2 would
        // have been read first.
        runBlocking { a.sendText2("m2", "lost", MessageMeta()) }
        a.sessionCrypto = SessionCrypto(idA, idB.publicKeyBase64)
        runBlocking { a.sendText2("m3", "kept", MessageMeta()) }
        assertEquals("m3", atB.next<IncomingPacket.Text2>().first.messageId)
    }

    @Test
    fun fileAboveChunkSizeArrivesWholeWithAnAckPerChunk() {
        assertTrue(connectAToB())
        // 600 000 bytes from a fixed seed, so the content is the same on every run.
        val data = Random(7).nextBytes(600_000)
        val file = File(context.cacheDir, "big.bin").apply { writeBytes(data) }

        assertTrue(runBlocking { a.sendFile2FromFile("f1", "cap", "big.bin", "application/octet-stream", file, MessageMeta(), 2L) })

        val (whole, _) = atB.next<IncomingPacket.File2>()
        assertArrayEquals(data, whole.data)
        assertEquals("big.bin", whole.fileName)
        // The first three chunk acks come back in order 0, 1, 2.
        val acked = (1..3).map { atA.next<IncomingPacket.ChunkAck>().first.chunkIndex }
        assertEquals(listOf(0, 1, 2), acked)
        // When the transfer finishes, no progress entry is left in the tracker.
        assertTrue(a.transferProgressTracker!!.progress.value.isEmpty())
    }

    @Test
    fun bundleArrives() {
        assertTrue(connectAToB())
        // A short text entry and a 2 000-byte binary entry; names, order and bytes must all arrive
        // intact.
        val files = listOf(
            BundleFileEntry("a.txt", "text/plain", "one".toByteArray()),
            BundleFileEntry("b.png", "image/png", Random(3).nextBytes(2_000)),
        )
        assertTrue(runBlocking { a.sendBundle2("b1", "two files", files, MessageMeta()) })

        val (bundle, _) = atB.next<IncomingPacket.Bundle2>()
        assertEquals("b1", bundle.messageId)
        assertEquals(files.map { it.fileName }, bundle.files.map { it.fileName })
        files.zip(bundle.files).forEach { (sent, got) -> assertArrayEquals(sent.data, got.data) }
    }

    @Test
    fun aGroupReplyLongerThanALengthFieldArrivesWhole() {
        assertTrue(connectAToB())
        // 70 000 characters is more than 65 535, the largest value an unsigned 16-bit length can
        // hold.
        val text = "x".repeat(70_000)
        assertTrue(runBlocking { a.sendGroupText2("g1", "m1", idA.fingerprint, "A", 1L, text, "TEXT", "r1", "quoted") })
        assertEquals(text, atB.next<IncomingPacket.GroupText2>().first.content)
    }

    @Test
    fun disconnectClearsTheSessionOnBothSides() {
        assertTrue(connectAToB())
        // A binds a contact before disconnecting, so the null check afterwards shows that
        // `disconnect` clears the binding.
        a.bindContact(2L)
        awaitState { b.isConnected.value }

        a.disconnect()

        assertFalse(a.isConnected.value)
        assertFalse(a.activePeerSocketOpen())
        assertNull(a.boundContactId)
        assertNull(a.connectedPeerHost)
        // With no session left, sending a typing notice returns false.
        assertFalse(runBlocking { a.sendTyping(true) })
        // B notices the closed connection and clears its own session and binding.
        awaitState { !b.isConnected.value && b.boundContactId == null }
    }

    companion object {
        /**
         * Upper bound for every wait in these tests.
         */
        const val TIMEOUT_MS = 15_000L

        /**
         * Returns the port of a server socket that is closed again right away.
         */
        fun freeTcpPort(): Int = ServerSocket(0).use { it.localPort }
    }
}
