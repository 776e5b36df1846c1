/*
 * Turns lines of text, and optionally a Base64-encoded image, into one tall image and returns that
 * image as a Base64 PNG string. bmpFromDrawableV2 draws each line into its own white bitmap, using
 * a bold monospace font and a size chosen from the line's width and content. morfAllToBmp stacks
 * those rows top to bottom, each centred on a 382-pixel-wide canvas. Both public entry points take
 * their input from the "text" entry of the map and finish the same way: they merge, compress to
 * PNG and encode.
 */
package com.cylenor.fennetra

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.util.Base64
import java.io.ByteArrayOutputStream

class Base64_convert {

    /**
     * Each string under "text" becomes one row, in list order, and an empty-text row is added
     * after them. An empty list still produces an image from that single extra row.
     */
    fun createBase64FromTextGeneric(map: Map<String, String>): String{
        val bmpTextList: ArrayList<Bitmap> = ArrayList()
        for (strTemp in map["text"] as List<String>) {
            bmpTextList.add(
                bmpFromDrawableV2(
                    TextDrawable(
                        strTemp,
                        ColorStateList.valueOf(Color.BLACK),
                        13.5f,
                        TextDrawable.VerticalAlignment.BASELINE
                    )
                )

            )
        }

        bmpTextList.add(

                            bmpFromDrawableV2(
                                    TextDrawable(
                                            "",
                                            ColorStateList.valueOf(Color.BLACK),
                                            13.5f,
                                            TextDrawable.VerticalAlignment.BASELINE

                            )
                        )
                    )

        // The canvas height is the sum of all the row heights.
        val bitmap = morfAllToBmp(bmpTextList)
        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect. The whole bitmap is
        // written into the in-memory stream.
        bitmap.compress(
            Bitmap.CompressFormat.PNG,
            100,
            outputStream
        )
        // DEFAULT mode wraps the output with line breaks, so the returned string is multi-line.
        return Base64.encodeToString(
            outputStream.toByteArray(),
            Base64.DEFAULT
        )


    }

    /**
     * Destructuring reads the first three list entries, so the list must hold at least three or
     * component3 throws. Rows are added in this order: header lines, blank row, signature image if
     * present, blank row, footer lines.
     */
    fun createBase64FromText(map: Map<String, String>): String {
        val bmpTextList: ArrayList<Bitmap> = ArrayList()
        // text: [cabecalho, assinatura em Base64, rodape]
        val (titulo, assinatura , footer ) = map["text"] as List<String>
        // Splitting on "\n" gives one row per line. For example, "A\nB" gives two rows, and an
        // empty header still gives one empty row because split returns [""].
        for (strTemp in titulo.split("\n")){
            bmpTextList.add(
                bmpFromDrawableV2(
                    TextDrawable(
                        strTemp,
                        ColorStateList.valueOf(Color.BLACK),
                        13.5f,
                        TextDrawable.VerticalAlignment.BASELINE
                    )
                )

            )
        }

        bmpTextList.add(

        bmpFromDrawableV2(
                        TextDrawable(
                         "",
                         ColorStateList.valueOf(Color.BLACK),
                         13.5f,
                         TextDrawable.VerticalAlignment.BASELINE

                         )
                 )
             )




        // The signature is decoded only when non-empty. Invalid Base64 makes decode throw, and
        // bytes that are not an image make decodeByteArray return null, so the height read on the
        // next line fails.
        if (assinatura.isNotEmpty()){
            val imageBytes = Base64.decode(assinatura, Base64.DEFAULT)
            var bmpDecoded = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // Width is forced to 360 while the height is kept, so the aspect ratio changes unless
            // the source was already 360 wide. Centred in 382 pixels, it leaves 11 pixels on each
            // side.
            bmpDecoded = Bitmap.createScaledBitmap(bmpDecoded,  360, bmpDecoded.height, true)
            bmpTextList.add(bmpDecoded)
        }

        bmpTextList.add(

                bmpFromDrawableV2(
                        TextDrawable(
                                "",
                                ColorStateList.valueOf(Color.BLACK),
                                13.5f,
                                TextDrawable.VerticalAlignment.BASELINE

                        )
                )
        )

        // The footer is split per line just like the header, so a trailing newline adds an empty
        // last row.
        for (strTemp in footer.split("\n")){
            bmpTextList.add(
                bmpFromDrawableV2(
                    TextDrawable(
                      strTemp,
                      ColorStateList.valueOf(Color.BLACK),
                      13.5f,
                      TextDrawable.VerticalAlignment.BASELINE

                    )
                )

            )
        }

        val bitmap = morfAllToBmp(bmpTextList)
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(
           Bitmap.CompressFormat.PNG,
           100,
           outputStream
        )
        return Base64.encodeToString(
          outputStream.toByteArray(),
          Base64.DEFAULT
        )


    }



    /**
     * Mutates the drawable it is given. It trims the text, sets the font and replaces whatever
     * size the drawable was built with, then renders it onto a white bitmap sized to the
     * drawable's measured width and height.
     */
    private fun bmpFromDrawableV2(drawable: TextDrawable): Bitmap{
        drawable.text = drawable.text.trim()
        drawable.setTypeface(
            Typeface.create(
                Typeface.MONOSPACE,
                Typeface.BOLD
            )
        )
        drawable.textSize = 15f
        // The width is checked after the size is set to 15. Only then is the size dropped to 14.5
        // for lines measuring wider than 378.
        if (drawable.measuredWidth > 378){
            drawable.textSize = 14.5f
        }
        // These content rules run after the width check, so their sizes are never reduced for long
        // lines. Length is counted on the trimmed text: "VALOR TOTAL R$ 10,00" has 20 characters,
        // so it gets 21f.
        if(drawable.text.trim().contains("VALOR TOTAL")){
            if (drawable.text.length <= 29){
                drawable.textSize = 21f
            } else{
                drawable.textSize = 17.5f
            }
        }
        // Checked last, so a line containing both markers ends at 20f.
        if(drawable.text.trim().contains("CLIENTE.:")){
            drawable.textSize = 20f

        }
        // createBitmap rejects a zero width, so an empty measurement becomes 1 pixel. The height
        // is used as measured.
        val bmp =  Bitmap.createBitmap(
            if (drawable.measuredWidth != 0) drawable.measuredWidth else 1,
            drawable.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        // An ARGB_8888 bitmap starts transparent, so it is filled white before the text is drawn.
        bmp.eraseColor(Color.WHITE)
        val canvas =  Canvas(bmp)
        drawable.draw(canvas)
        return bmp
    }

    /**
     * Stacks the bitmaps in list order on a 382-wide RGB_565 canvas whose height is the sum of
     * theirs. An empty list gives height 0, which createBitmap rejects.
     */
    fun morfAllToBmp(bitmapList: List<Bitmap>): Bitmap {
        val height: Int = bitmapList.sumBy { it.height }
        val bmpResult =  Bitmap.createBitmap(
                384 - 2,
                height,
                Bitmap.Config.RGB_565
        )
        val canvas =  Canvas(bmpResult)
        // Filled white so the margins beside narrower rows are not left black.
        bmpResult.eraseColor(Color.WHITE)
        var top: Float = 0f
        for (bmp in bitmapList) {
            // x = 191 - width/2. A 360-wide row starts at x = 11; a row wider than 382 gets a
            // negative x and is clipped on both sides.
            canvas.drawBitmap(
                bmp,
                ((384f - 2f) / 2) - (bmp.width.toFloat() / 2),
                top,
                null
            )
            top += bmp.height.toFloat()
        }
        return bmpResult
    }
}
