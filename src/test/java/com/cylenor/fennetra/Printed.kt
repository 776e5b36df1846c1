package com.cylenor.fennetra

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** What the printer stand-in printed for this app: its job lines and its images. */
class Printed(context: Context) {
    private val folder = File(context.filesDir, "termica")
    private val start = lines().size

    private fun lines(): List<String> = File(folder, "impressao.txt").takeIf { it.exists() }?.readLines() ?: emptyList()

    /** The jobs printed since this was made. */
    fun jobs(): List<String> = lines().drop(start)

    fun images(): List<Bitmap> = jobs().filter { it.startsWith("IMAGEM") }
        .map { BitmapFactory.decodeFile(File(folder, it.substringAfterLast(' ')).path) }
}
