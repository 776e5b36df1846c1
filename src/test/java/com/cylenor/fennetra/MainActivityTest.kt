/*
 * Tests MainActivity's method channel through DartSide. generator_uuid answers a new random UUID
 * on each call. set_ip chooses where later log syncs go, shown by a printer call that produces a
 * post to /postlogs with fixed headers. An exception thrown on another thread is written to the
 * log files, sent to the server, and the files are then removed.
 */
package com.cylenor.fennetra

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun generatorUuidAnswersARandomUuid() {
        val dart = DartSide()
        val first = dart.call("generator_uuid").values.single() as String
        val second = dart.call("generator_uuid").values.single() as String
        // Parsing the UUID and printing it back must give the same string, so the answer is in
        // canonical form.
        assertEquals(first, UUID.fromString(first).toString())
        assert(first != second)
    }

    @Test
    fun setIpSendsLaterLogsToThatServer() {
        LocalServer().use { server ->
            val dart = DartSide()
            // set_ip succeeds with a null result.
            assertEquals(listOf(null), dart.call("set_ip", mapOf("IP" to server.address)).values)
            // This printer call is made only to cause a log sync. The test then checks the request
            // that sync sends to the server chosen by set_ip.
            dart.call("printer", mapOf("typePrinter" to "PRINTER_TEXT", "text" to listOf("x"), "fontSize" to 1, "isUnderline" to false, "isBold" to false))
            val request = server.next()!!
            assertEquals("/postlogs", request.path)
            assertTrue(request.body, request.body.contains("Aparelho: "))
            // The test expects these three headers to carry these fixed values.
            assertEquals(listOf("13698", "069", "00012"), listOf("pdv_idq", "pdv_referencia", "funcionario").map { request.headers.getFirst(it) })
        }
    }

    @Test
    fun anUncaughtExceptionIsLoggedAndSynced() {
        LocalServer().use { server ->
            val dart = DartSide()
            dart.call("set_ip", mapOf("IP" to server.address))
            // The thread dies with an uncaught exception, and join makes sure it has finished
            // before the log files are read.
            Thread { throw IllegalStateException("leitor desconectado") }.apply { start(); join() }
            val logs = File(Environment.getExternalStorageDirectory(), "WEBPAY/LOGS")
            // The message must already be in a file right after join, before any wait.
            assertTrue(logs.listFiles()!!.joinToString { it.readText() }.contains("leitor desconectado"))
            assertTrue(server.next()!!.body.contains("leitor desconectado"))
            // After the successful sync the files are deleted, and waitFor allows time for that.
            waitFor { logs.listFiles()!!.isEmpty() }
        }
    }
}
