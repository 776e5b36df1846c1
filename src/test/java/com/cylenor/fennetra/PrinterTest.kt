/*
 * Calls the activity's printer object directly and checks the job lines Printed records. When the
 * external printer's port refuses the connection, the printer falls back to the internal one. Bar
 * codes, QR codes, images from a path or from Base64, NFC-e and SAT XML, TEF coupons, the drawer,
 * the paper sensor, line feeds and cuts each leave the expected line. Failed calls answer -2.
 */
package com.cylenor.fennetra

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    /**
     * The printer comes from a fully set-up activity, and !! fails at once if the activity did not
     * create one.
     */
    private val activity = DartSide().activity
    private val printer = activity.printer!!
    private val printed = Printed(activity)

    @Test
    fun externalPrinterFallsBackToTheInternalOneWhenNothingAnswers() {
        // While the server socket is still open, the connection succeeds and is recorded as the
        // external tipo=3 printer at that address. The port number is kept for the second call.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            assertEquals(0, printer.printerExternalImpStart("127.0.0.1", server.localPort))
            server.localPort
        }
        // Once the port is closed, the call still returns 0, but the job shows a connection to the
        // internal tipo=5 SMARTPOS printer instead.
        assertEquals(0, printer.printerExternalImpStart("127.0.0.1", port))
        assertEquals(listOf("CONEXAO tipo=3 modelo=I9 127.0.0.1:$port", "CONEXAO tipo=5 modelo=SMARTPOS :0"), printed.jobs())
    }

    @Test
    fun codesImagesFiscalXmlAndTheDrawer() {
        // A centred CODE 128 code is recorded as tipo=8 posicao=1 with hri=4.
        assertEquals(0, printer.imprimeBarCode(mapOf("barCodeType" to "CODE 128", "text" to "789123", "height" to 50, "width" to 2, "align" to "Centralizado")))
        assertEquals(0, printer.imprimeQR_CODE(mapOf("qrSize" to 4, "text" to "https://example.com", "align" to "Esquerda")))
        // An empty text answers -2 and adds no job line.
        assertEquals(-2, printer.imprimeBarCode(mapOf("barCodeType" to "EAN 13", "text" to "", "height" to 50, "width" to 2, "align" to null)))

        val image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val bytes = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val file = File(activity.cacheDir, "logo.png").apply { writeBytes(bytes) }
        // Printing from a file path and printing the same bytes as Base64 both give a 30 by 20
        // image.
        assertEquals(0, printer.imprimeImagem(mapOf("pathImage" to file.path, "isBase64" to false)))
        assertEquals(0, printer.imprimeImagem(mapOf("pathImage" to Base64.encodeToString(bytes, Base64.DEFAULT), "isBase64" to true)))
        assertEquals(listOf(30 to 20, 30 to 20), printed.images().map { it.width to it.height })
        // A path to a file that does not exist answers -2 and prints nothing.
        assertEquals(-2, printer.imprimeImagem(mapOf("pathImage" to File(activity.cacheDir, "nenhuma.png").path, "isBase64" to false)))

        assertEquals(0, printer.imprimeXMLNFCe(mapOf("xmlNFCe" to "<NFe/>", "indexcsc" to 1, "csc" to "CSC1", "param" to 0)))
        assertEquals(0, printer.imprimeXMLSAT(mapOf("xmlSAT" to "<CFe/>", "param" to 0)))
        assertEquals(0, printer.imprimeCupomTEF(mapOf("base64" to "Q1VQT00=")))
        // The drawer status is 0 before abrirGaveta and 1 after it, so the state carries over
        // between calls.
        assertEquals(0, printer.statusGaveta())
        assertEquals(0, printer.abrirGaveta())
        assertEquals(1, printer.statusGaveta())
        assertEquals(1, printer.statusSensorPapel())
        assertEquals(0, printer.AvancaLinhas(mapOf("quant" to 3)))
        assertEquals(0, printer.cutPaper(mapOf("quant" to 2)))
        // The jobs appear in call order. Image lines are filtered out, and the failed calls left
        // no line at all.
        assertEquals(
            listOf(
                "CODIGO_BARRAS tipo=8 posicao=1 altura=50 largura=2 hri=4: 789123", "QRCODE posicao=0 tamanho=4 nivel=2: https://example.com",
                "NFCE indexcsc=1 csc=CSC1 param=0: <NFe/>", "SAT param=0: <CFe/>", "TEF: Q1VQT00=", "GAVETA", "AVANCA 3", "CORTE 2"
            ),
            printed.jobs().filterNot { it.startsWith("IMAGEM") }
        )
    }
}
