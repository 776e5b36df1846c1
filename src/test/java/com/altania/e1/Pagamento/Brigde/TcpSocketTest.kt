/*
 * Tests TcpSocket against a real peer on the loopback interface. A server socket on a free port
 * runs a peer thread that answers the first message with an echo, then answers the second with a
 * reply sent in two writes with a pause between. The client side checks connect, write, readAll
 * and close, in that order. The second test checks that connect returns false on a port where
 * nothing listens.
 */
package com.altania.e1.Pagamento.Brigde

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TcpSocketTest {

    @Test
    fun talksToAPeerAndJoinsASplitReply() {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val peer = thread {
                server.accept().use { client ->
                    val input = client.getInputStream()
                    val output = client.getOutputStream()
                    val buffer = ByteArray(64)
                    // The peer assumes the four bytes of "ping" arrive in one read and answers
                    // "eco:ping".
                    val first = String(buffer, 0, input.read(buffer))
                    output.write("eco:$first".toByteArray())
                    input.read(buffer)
                    output.write("parte1-".toByteArray())
                    output.flush()
                    // The 30 ms pause makes the reply arrive in two pieces, so readAll must join
                    // them to give "parte1-parte2".
                    Thread.sleep(30)
                    output.write("parte2".toByteArray())
                    // This last read blocks until the client closes, which keeps the connection
                    // open while the client expects the empty readAll to time out.
                    input.read(buffer)
                }
            }
            val socket = TcpSocket()
            assertTrue(socket.connect("127.0.0.1", server.localPort))
            assertTrue(socket.isConnected)
            assertEquals(4, socket.write("ping".toByteArray()))
            // The test expects readAll(false, 0) to return the whole echo.
            assertEquals("eco:ping", String(socket.readAll(false, 0)))
            socket.write("venda".toByteArray())
            assertEquals("parte1-parte2", String(socket.readAll(true, 2000)))
            // No data arrives within 200 ms while the peer still holds the connection, and readAll
            // answers null.
            assertNull(socket.readAll(true, 200))
            socket.close()
            assertFalse(socket.isConnected)
            // The join comes after close because the peer's last read only returns once the client
            // has closed.
            peer.join()
        }
    }

    @Test
    fun connectWhereNothingListensFails() {
        // The port is bound and then released, so nothing is listening there when connect tries
        // it.
        val port = ServerSocket(0).use { it.localPort }
        assertFalse(TcpSocket().connect("127.0.0.1", port))
    }
}
