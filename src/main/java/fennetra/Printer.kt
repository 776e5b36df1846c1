/*
 * Drives a thermal printer through the Termica library: each public method unpacks a loosely typed
 * argument map, converts strings such as alignment, font and barcode names into the integer codes
 * Termica expects, and returns Termica's integer result. Receipt-style jobs render each text line
 * to its own bitmap with TextDrawable, stack the lines vertically and centred on a 382-pixel-wide
 * white canvas, print that as one image, and then cut. Any open connection is closed before a new
 * one is opened. Missing map keys read with non-null casts throw before anything is printed.
 */
package fennetra

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.util.Base64
import com.altania.e1.Impressora.Termica
import com.cylenor.fennetra.TextDrawable
import com.cylenor.fennetra.TextDrawable.VerticalAlignment
import java.io.File

/**
 * The Activity is handed to Termica once, at construction, so a Printer must exist before any
 * connection or print call is made.
 */
class Printer(mActivity: Activity) {
    init {
        Termica.setActivity(mActivity)
    }

    // Conexao com a impressora
    fun printerInternalImpStart(): Int {
        printerStop()
        // Opening the internal printer always closes any previous connection first, through
        // printerStop.
        return Termica.AbreConexaoImpressora(5, "SMARTPOS", "", 0)
    }

    // Tenta a impressora externa; em caso de erro volta para a interna
    fun printerExternalImpStart(ip: String, port: Int): Int {
        printerStop()
        var retorno = 0
        try {
            // Only a thrown exception triggers the fallback to the internal printer. An error code
            // returned by AbreConexaoImpressora is passed back to the caller unchanged.
            retorno = Termica.AbreConexaoImpressora(3, "I9", ip, port)
        } catch (e: Exception) {
            retorno = printerInternalImpStart()
        }
        return retorno
    }

    // Finalizar a conexao com impressora
    private fun printerStop() {
        Termica.FechaConexaoImpressora()
    }

    // Imprime texto
    fun imprimeTexto(map: Map<*, *>): Int {
        // The lines are joined with newlines into one string. A missing "text" key yields null,
        // which is passed to ImpressaoTexto as is.
        val text = (map["text"] as List<*>?)
            ?.joinToString("\n")
        val align = map["align"] as String?
        val font = map["font"] as String?
        val fontSize = map["fontSize"] as Int
        val isUnderline = map["isUnderline"] as Boolean
        val isBold = map["isBold"] as Boolean

        // Any value other than "Esquerda" or "Centralizado", including null, selects position 2.
        var posicao = 0

        when (align) {
            "Esquerda" -> posicao = 0
            "Centralizado" -> posicao = 1
            else -> posicao = 2
        }
        // The style code is built additively. For example, "FONT B" with underline and bold gives
        // 1 + 2 + 8 = 11, and an unknown or null font starts from 0.
        var stilo = when (font) {
            "FONT A", "FONT C" -> 0
            "FONT B" -> 1
            else -> 0
        }

        if (isUnderline) {
            stilo += 2
        }
        if (isBold) {
            stilo += 8
        }
        val impreso = Termica.ImpressaoTexto(text, posicao, stilo, fontSize)
        // Every text job ends with a cut, and the cut's result is discarded. The caller only sees
        // the print result.
        Termica.Corte(10)
        return impreso
    }

    // Imprime SAT/NFCe
    fun imprimeNfceSat(map: Map<*, *>): Int {
        // The list must hold at least three strings, in this order: the header block, the QR
        // payload and the footer block. With fewer, the indexing throws.
        val allText = map["text"] as List<String>
        val top = allText[0]
        val qrCode = allText[1]
        val bottom = allText[2]
        val align = map["align"] as String?
        val font = map["font"] as String?
        val fontSize = map["fontSize"] as Int

        val bitmapList = mutableListOf<Bitmap>()

        var posicao = 0
        var stilo = 0

        when (align) {
            "Esquerda" -> posicao = 0
            "Centralizado" -> posicao = 1
            "Direita" -> posicao = 2
        }

        stilo = when (font) {
            "FONT A", "FONT C" -> 0
            "FONT B" -> 1
            else -> 0
        }

        val isUnderline = map["isUnderline"] as Boolean
        val isBold = map["isBold"] as Boolean

        if (isUnderline) {
            stilo += 2
        }
        if (isBold) {
            stilo += 8
        }

        // Every header line becomes its own bitmap, so each line is sized independently by
        // bmpFromDrawableV2. An empty header still splits into one empty line.
        for (text in top.split("\n")) {
            val bmpTop = bmpFromDrawableV2(
                TextDrawable(
                    text,
                    ColorStateList.valueOf(Color.BLACK),
                    13.50f,
                    VerticalAlignment.BASELINE
                )
            )
            bitmapList.add(bmpTop)
        }

        // An empty payload skips the QR image, and the header runs straight into the footer.
        if (qrCode.isNotEmpty()) {
            // Gera o QR Code
            val qrCodeWriter = com.google.zxing.qrcode.QRCodeWriter()
            // The matrix is requested at 400 by 400. morfAllToBmp centres it on a 382-wide canvas,
            // so about 9 pixels are lost on each side.
            val bitMatrix =
                qrCodeWriter.encode(qrCode, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400)
            val width = bitMatrix.width
            val height = bitMatrix.height

            val bmpQRCode = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

            for (x in 0 until width) {
                for (y in 0 until height) {
                    // The image is built pixel by pixel from the matrix: set modules are black and
                    // the rest white.
                    bmpQRCode.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }

            bitmapList.add(bmpQRCode)
        }

        for (text in bottom.split("\n")) {
            val bmpBottom = bmpFromDrawableV2(
                TextDrawable(
                    text,
                    ColorStateList.valueOf(Color.BLACK),
                    13.50f,
                    VerticalAlignment.BASELINE
                )
            )
            bitmapList.add(bmpBottom)
        }

        // The pieces are printed as a single combined image in the order header, QR, footer.
        val impreso = Termica.ImprimeBitmap(morfAllToBmp(bitmapList))
        Termica.Corte(10)
        return impreso
    }

    fun imprimeNfceSatD2Mini(map: Map<*, *>): Int {
        return imprimeNfceSat(map)
    }


    fun imprimeTextoD2Mini(map: Map<*, *>): Int {
        return imprimeBmpFromText(map)
    }

    //v1
    fun imprimeBmpFromText(map: Map<*, *>): Int {
        // A null list gives an empty bitmap list, which morfAllToBmp cannot turn into an image
        // with zero height.
        val textList = map["text"] as List<String>?
        val bitmapList = mutableListOf<Bitmap>()
        if (textList != null) {
            for (text in textList) {
                val bmpTop = bmpFromDrawableV1(
                    TextDrawable(
                        text,
                        ColorStateList.valueOf(Color.BLACK),
                        20f,
                        VerticalAlignment.BASELINE
                    )
                )
                bitmapList.add(bmpTop)
            }
        }
        val impreso = Termica.ImprimeBitmap(morfAllToBmp(bitmapList))
        Termica.Corte(10)
        return impreso
    }

    /**
     * Heights are summed first because the canvas must be tall enough for every piece before any
     * drawing starts. An empty list gives a height of 0, and Bitmap.createBitmap rejects that.
     */
    private fun morfAllToBmp(bitmapList: List<Bitmap>): Bitmap {
        var totalHeight = 0
        for (bmp in bitmapList) {
            totalHeight += bmp.height //somando a altura total dos bitmaps
        }
        val imgBitmap = Bitmap.createBitmap(382, totalHeight, Bitmap.Config.RGB_565)
        val canvas = Canvas(imgBitmap) //desenhando na Tela
        imgBitmap.eraseColor(Color.WHITE) //defindo a cor de fundo - White
        var offset = 0f //posicao vertical
        for (bmp in bitmapList) {
            // Each piece is centred on x = 191, half the canvas width. For example, a
            // 300-pixel-wide line is drawn at 191 - 150 = 41. Anything wider than 382 is clipped
            // on both sides.
            canvas.drawBitmap(bmp, 191f - (bmp.width.toFloat() / 2), offset, null)
            // The offset moves down by each piece's height, so pieces stack without gaps or
            // overlap.
            offset += bmp.height.toFloat() //avanca a altura do bitmap para desenhar o proximo na proxima linha
        }
        return imgBitmap
    }

    //v1
    private fun bmpFromDrawableV1(drawable: TextDrawable): Bitmap {
        drawable.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        drawable.textSize = 18.50f

        // Empty text measures zero width, and createBitmap refuses a zero dimension, so the width
        // falls back to 1 pixel.
        val bitmap = Bitmap.createBitmap(
            if (drawable.measuredWidth != 0) drawable.measuredWidth else 1, //Width
            drawable.measuredHeight, Bitmap.Config.ARGB_8888 //Height
        )
        bitmap.eraseColor(Color.WHITE) //defindo a cor de fundo - White
        val canvas = Canvas(bitmap) //desenhando na Tela
        drawable.draw(canvas)
        return bitmap
    }

    //v2 - NFCE
    private fun bmpFromDrawableV2(drawable: TextDrawable): Bitmap {
        // The text is trimmed before measuring, so surrounding spaces do not widen the line or
        // affect the length check below.
        drawable.text = drawable.text.trim()
        drawable.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        drawable.textSize = 15.0f


        // Lines wider than 378 at the base size are shrunk slightly so they fit within the
        // 382-pixel canvas.
        if (drawable.measuredWidth > 378) {
            drawable.textSize = 14.5f
        }
        // This check runs after the width check, so a total line always gets its own size, even if
        // it was shrunk. For example, a 25-character "VALOR TOTAL" line gets 21, and a
        // 35-character one gets 17.5.
        if (drawable.text.trim().contains("VALOR TOTAL")) {
            if (drawable.text.length <= 29) {
                drawable.textSize = 21.0f;
            } else {
                drawable.textSize = 17.5f;
            }
        }

        // Customer lines are enlarged last, so this size wins over every earlier rule for a
        // matching line.
        if (drawable.text.trim().contains("CLIENTE.:")) {
            drawable.textSize = 20.0f
        }

        val bitmap = Bitmap.createBitmap(
            if (drawable.measuredWidth != 0) drawable.measuredWidth else 1, //Width
            drawable.measuredHeight, Bitmap.Config.ARGB_8888 //Height
        )
        bitmap.eraseColor(Color.WHITE) //defindo a cor de fundo - White
        val canvas = Canvas(bitmap) //desenhando na Tela
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Unknown or null names fall through to 0, so they print as UPC-A.
     */
    private fun codeOfBarCode(barCodeName: String?): Int {
        var code = 0
        when (barCodeName) {
            "UPC-A" -> code = 0
            "UPC-E" -> code = 1
            "JAN 13", "EAN 13" -> code = 2
            "JAN 8", "EAN 8" -> code = 3
            "CODE 39" -> code = 4
            "ITF" -> code = 5
            "CODE BAR" -> code = 6
            "CODE 93" -> code = 7
            "CODE 128" -> code = 8
        }
        return code
    }

    // Imprime Bar Code
    fun imprimeBarCode(map: Map<*, *>): Int {
        val codeType: String? = map["barCodeType"] as String?
        val text = map["text"] as String?
        val height = map["height"] as Int
        val width = map["width"] as Int
        val align = map["align"] as String?
        var posicao = 0
        when (align) {
            "Esquerda" -> posicao = 0
            "Centralizado" -> posicao = 1
            else -> posicao = 2
        }

        // The position is set on the printer before the barcode is printed, and it stays in effect
        // for later output.
        Termica.DefinePosicao(posicao)
        return Termica.ImpressaoCodigoBarras(
            codeOfBarCode(codeType), text, height, width, 4
        )
    }

    // Imprime QR CODE
    fun imprimeQR_CODE(map: Map<*, *>): Int {
        val qrSize = map["qrSize"] as Int
        val text = map["text"] as String?
        val align = map["align"] as String?
        var posicao = 0
        when (align) {
            "Esquerda" -> posicao = 0
            "Centralizado" -> posicao = 1
            else -> posicao = 2
        }
        Termica.DefinePosicao(posicao)
        return Termica.ImpressaoQRCode(text, qrSize, 2)
    }

    // imprime imagem
    fun imprimeImagem(map: Map<*, *>): Int {
        // When isBase64 is true this holds the encoded image data, not a file path. A missing or
        // unreadable image decodes to null, which ImprimeBitmap answers with its error code.
        val imgPath = map["pathImage"] as String
        val isBase64 = map["isBase64"] as Boolean
        // The File object is built in both cases, but only the path branch reads from it.
        val imgFile = File(imgPath)
        val bmpImage: Bitmap? = if (isBase64) {
            val decodedString: ByteArray = Base64.decode(imgPath, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        } else {
            BitmapFactory.decodeFile(imgFile.path)
        }


        return Termica.ImprimeBitmap(bmpImage)
    }

    // Dados, Índice do CSC, Código CSC, Parâmetro de configuração
    fun imprimeXMLNFCe(map: Map<*, *>): Int {
        val xml = map["xmlNFCe"] as String?
        println(xml)

        val indexcsc = map["indexcsc"] as Int
        val csc = map["csc"] as String?
        val param = map["param"] as Int

        // The XML and CSC values go to Termica without local validation, so all errors come back
        // as Termica's return code.
        return Termica.ImprimeXMLNFCe(xml, indexcsc, csc, param)
    }

    // dados, parâmetro de configuração
    fun imprimeXMLSAT(map: Map<*, *>): Int {
        val xml = map["xmlSAT"] as String?
        val param = map["param"] as Int
        return Termica.ImprimeXMLSAT(xml, param)
    }

    // dados
    fun imprimeCupomTEF(map: Map<*, *>): Int {
        val base64 = map["base64"] as String?
        return Termica.ImprimeCupomTEF(base64)
    }

    // Status da gaveta
    fun statusGaveta(): Int {
        // Drawer status and paper-sensor status use the same StatusImpressora call and differ only
        // in the integer argument.
        return Termica.StatusImpressora(1)
    }

    // ABRIR GAVETA ALTANIA
    fun abrirGaveta(): Int {
        return Termica.AbreGavetaAltania()
    }

    // Status do sensor de papel
    fun statusSensorPapel(): Int {
        return Termica.StatusImpressora(3)
    }

    //Salta x quantidade de Linhas
    fun AvancaLinhas(map: Map<*, *>): Int {
        // The "quant" key is required, and a missing or non-Int value throws.
        return Termica.AvancaPapel(map["quant"] as Int)
    }

    // Corta Papel
    fun cutPaper(map: Map<*, *>): Int {
        return Termica.Corte(map["quant"] as Int)
    }

    fun imprimePromissoria(map: Map<*, *>, d2mini: Boolean = false): Int {
        val allText = map["text"] as List<String>
        // Only the first element is used, as Base64 image data. An empty list makes first() throw,
        // and an empty string leaves the image null, which is still sent to ImprimeBitmap.
        val imgPath = allText.first()


        var bmpImage: Bitmap? = null

        if (imgPath.isNotEmpty()) {
            val decodedString: ByteArray = Base64.decode(imgPath, Base64.DEFAULT)
            bmpImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        }

        // Like the other image jobs, it prints, cuts and returns only the print result.
        val impreso = Termica.ImprimeBitmap(bmpImage)
        Termica.Corte(10)
        return impreso
    }
}
