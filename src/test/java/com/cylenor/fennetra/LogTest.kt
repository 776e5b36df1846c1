/*
 * Tests Logger's daily file under WEBPAY/LOGS in external storage and its sync routine. writeLog
 * appends one line per call. syncLogsRotine posts the files to /postlogs and deletes them once the
 * post succeeds. A failed post keeps the files and adds an error line. Repository.enviarArquivos
 * is checked against success, a JSON error, a non-JSON body and a body without a message.
 * Repository.ip chooses which server each call reaches.
 */
package com.cylenor.fennetra

import android.os.Environment
import com.cylenor.qualitypdv.dataservice.Repository
import com.cylenor.qualitypdv.model.ApiError
import com.cylenor.qualitypdv.utils.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val logs = File(Environment.getExternalStorageDirectory(), "WEBPAY/LOGS")
    /**
     * The file name comes from the date when the test instance is created, in the form
     * dd-MM-yyyy.txt.
     */
    private val today = File(logs, SimpleDateFormat("dd-MM-yyyy").format(Date()) + ".txt")

    /**
     * A file that does not exist yet counts as no lines, so waitFor can poll before anything has
     * been written.
     */
    private fun lines() = if (today.exists()) today.readLines() else emptyList()

    @Test
    fun writeLogAppendsAndSyncSendsThenDeletesTheFiles() {
        Logger.writeLog("primeira")
        Logger.writeLog("segunda")
        assertEquals(2, lines().size)
        // The expected line carries two spaces after "Mensagem:" followed by the fixed CodigoPDV
        // value.
        assertTrue(lines()[1].contains("Mensagem:  segunda | CodigoPDV: 13698"))

        LocalServer().use { server ->
            Repository.ip = server.address
            // The request is awaited with next, and the deletion with waitFor, because neither has
            // to be finished when syncLogsRotine returns.
            Logger.syncLogsRotine()
            val request = server.next()!!
            assertEquals("/postlogs", request.path)
            assertTrue(request.body.contains("primeira") && request.body.contains("segunda"))
            waitFor { logs.listFiles()!!.isEmpty() }
        }
    }

    @Test
    fun failedSyncKeepsTheFilesAndNoLogsSendsNothing() {
        Logger.writeLog("guardada")
        // The port is bound and released at once, so the connection attempt is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        Repository.ip = "127.0.0.1:$closedPort"
        Logger.syncLogsRotine()
        // The refused connection adds one line to today's file, giving the stored entry plus the
        // error line.
        waitFor { lines().size == 2 }
        assertTrue(lines()[1].contains("Erro ao estabelecer conexão"))

        LocalServer(status = 500, body = """{"status":"ERRO","message":"indisponivel"}""").use { server ->
            Repository.ip = server.address
            Logger.syncLogsRotine()
            server.next()!!
            // After the 500 the test expects two lines carrying the server's message. The first
            // line must still be the stored entry, which shows the file was kept and not deleted.
            waitFor { lines().count { it.contains("indisponivel") } == 2 }
            assertTrue(lines()[0].contains("guardada"))

            // With every file gone there is nothing to send, and waiting one second must bring no
            // request.
            logs.listFiles()!!.forEach { it.delete() }
            Logger.syncLogsRotine()
            assertNull(server.next(1))
        }
    }

    @Test
    fun enviarArquivosReachesTheServerAndErrorsArriveAsApiError() {
        LocalServer().use { server ->
            Repository.ip = server.address
            val outcomes = LinkedBlockingQueue<Any>()
            // send posts one two-byte file. Success adds "ok" to outcomes and failure adds the
            // error it received.
            val send = { Repository.enviarArquivos(listOf(byteArrayOf(1, 2)), { outcomes += "ok" }, { outcomes += it }) }

            send()
            assertEquals("/enviar-arquivos", server.next()!!.path)
            assertEquals("ok", outcomes.poll(10, TimeUnit.SECONDS))

            server.status = 400
            server.body = """{"status":"BAD_REQUEST","message":"arquivo invalido","errors":["vazio"]}"""
            send()
            // A 400 with a full JSON body arrives as an ApiError equal to one built from its three
            // fields.
            assertEquals(ApiError("BAD_REQUEST", "arquivo invalido", listOf("vazio")), outcomes.poll(10, TimeUnit.SECONDS))

            server.body = "<html>erro</html>"
            send()
            // A body that is not JSON becomes an ApiError with status INTERNAL_SERVER_ERROR and
            // the parser's own message.
            val unreadable = outcomes.poll(10, TimeUnit.SECONDS) as ApiError
            assertEquals("INTERNAL_SERVER_ERROR", unreadable.status)
            assertTrue(unreadable.message, unreadable.message.contains("Expected BEGIN_OBJECT"))

            // An empty body and a body with no message field both give the message "Bad Request"
            // while the status stays 400.
            for (body in listOf("", """{"status":"BAD_REQUEST"}""")) {
                server.body = body
                send()
                assertEquals("Bad Request", (outcomes.poll(10, TimeUnit.SECONDS) as ApiError).message)
            }
        }
    }
}
