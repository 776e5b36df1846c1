/*
 * Tests the printer, base64ConvertGeneric and base64Convert channel methods end to end. Each test
 * sends calls through DartSide and checks what Printed records since the test started: one line
 * per job, plus the images those lines point to. The tests cover text jobs, D2 devices printing
 * text as an image, fiscal receipts with and without a QR code, promissory note images and missing
 * fields, and receipt images 382 pixels wide.
 */
package com.cylenor.fennetra

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PrinterChannelTest {
    private val dart = DartSide()
    private val printed = Printed(dart.activity)

    /**
     * The helper fills in fixed style arguments and returns the single answer. fontSize can be
     * passed as null to check how a missing field is handled.
     */
    private fun printer(typePrinter: String, text: List<String>, fontSize: Int? = 12) = dart.call(
        "printer", mapOf(
            "typePrinter" to typePrinter, "text" to text, "align" to "Centralizado", "font" to "FONT B",
            "fontSize" to fontSize, "isUnderline" to false, "isBold" to true
        )
    ).values.single()

    /**
     * Encodes the bitmap as PNG (the quality value does not matter for PNG) and then as Base64
     * with the DEFAULT flag, which adds line breaks, so the channel receives that wrapped form.
     */
    private fun png(bitmap: Bitmap): String = ByteArrayOutputStream().also {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().let { Base64.encodeToString(it, Base64.DEFAULT) }

    private fun decodePng(base64: String): Bitmap = Base64.decode(base64, Base64.DEFAULT).let {
        BitmapFactory.decodeByteArray(it, 0, it.size)
    }

    /**
     * Copies the pixels as ARGB ints, binarizes them and tries to read a QR code. Any failure to
     * decode returns null, which lets a test assert that an image has no code.
     */
    private fun qrContent(bitmap: Bitmap): String? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: Exception) {
            null
        }
    }

    @Test
    fun textIsPrintedWithItsPositionAndStyleThenCut() {
        assertEquals(0, printer("PRINTER_TEXT", listOf("Linha 1", "Linha 2")))
        // "Centralizado" appears as posicao=1 and the bold FONT B style as estilo=9. The two lines
        // are joined by a literal backslash-n, and the job is followed by CORTE 10.
        assertEquals(listOf("TEXTO posicao=1 estilo=9 tamanho=12: Linha 1\\nLinha 2", "CORTE 10"), printed.jobs())
    }

    @Test
    fun d2DevicesPrintTheTextAsOneImage() {
        // A device named D2mini makes PRINTER_TEXT print one image 382 pixels wide, with no TEXTO
        // job, even with an empty middle line.
        ShadowBuild.setDevice("D2mini")
        assertEquals(0, printer("PRINTER_TEXT", listOf("Linha 1", "", "Linha 3")))
        val image = printed.images().single()
        assertEquals(382, image.width)
        assertTrue(printed.jobs().none { it.startsWith("TEXTO") })
    }

    @Test
    fun fiscalReceiptHoldsTheLinesAndAQrCodeThatDecodes() {
        // The second entry is drawn as a QR code inside the single image, and reading it back
        // gives the same address.
        assertEquals(0, printer("PRINTER_FISCAL", listOf("CUPOM\nVALOR TOTAL R$ 10,50", "https://nfce.example/?p=123", "Obrigado")))
        val withQr = printed.images().single()
        assertEquals(382, withQr.width)
        assertEquals("https://nfce.example/?p=123", qrContent(withQr))

        val before = printed.images().size
        // With an empty second entry, the image holds no QR code and is more than 300 pixels
        // shorter.
        printer("PRINTER_FISCAL", listOf("CUPOM", "", "Obrigado"))
        // Indexing at before picks the image from this call, not the one printed earlier.
        val withoutQr = printed.images()[before]
        assertEquals(null, qrContent(withoutQr))
        assertTrue(withoutQr.height < withQr.height - 300)
    }

    @Test
    fun promissoryNotePrintsTheImageAndMissingFieldsAnswerNotImplemented() {
        val note = Bitmap.createBitmap(120, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // A black 120 by 50 PNG is printed at exactly its own size.
        assertEquals(0, printer("PRINTER_PROMISSORIA", listOf(png(note))))
        val printedNote = printed.images().single()
        assertEquals(120 to 50, printedNote.width to printedNote.height)

        // An empty image string answers -2, while a null fontSize answers notImplemented and
        // prints nothing.
        assertEquals(-2, printer("PRINTER_PROMISSORIA", listOf("")))
        assertEquals("notImplemented", printer("PRINTER_TEXT", listOf("x"), fontSize = null))
    }

    @Test
    fun receiptImagesAre382WideAndGrowWithTheLines() {
        // base64ConvertGeneric answers a Base64 PNG. Its width stays 382, and its height grows
        // from one line to three.
        val one = decodePng(dart.call("base64ConvertGeneric", mapOf("text" to listOf("Linha"))).values.single() as String)
        val three = decodePng(dart.call("base64ConvertGeneric", mapOf("text" to listOf("Linha", "Linha", "Linha"))).values.single() as String)
        assertEquals(382, one.width)
        assertEquals(382, three.width)
        assertTrue(three.height > one.height)

        val signature = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // base64Convert takes text entries with a Base64 PNG between them and draws them all into
        // one image.
        val receipt = decodePng(dart.call("base64Convert", mapOf("text" to listOf("Recibo\nCliente", png(signature), "Assinatura"))).values.single() as String)
        assertEquals(382, receipt.width)
        // A signature row is one where columns 11 to 370 are black and columns 10 and 371 are
        // white. Exactly 40 such rows means the 100 by 40 signature is stretched to 360 columns
        // but keeps its 40-pixel height.
        val signatureRows = (0 until receipt.height).filter { y ->
            (11..370).all { receipt.getPixel(it, y) == Color.BLACK } && receipt.getPixel(10, y) == Color.WHITE && receipt.getPixel(371, y) == Color.WHITE
        }
        assertEquals(40, signatureRows.size)

        // With this middle entry in place of a PNG, the only answer is notImplemented.
        val broken = dart.call("base64Convert", mapOf("text" to listOf("Recibo", "bm90IGEgcG5n", "Fim")))
        assertEquals(listOf("notImplemented"), broken.values)
    }
}
