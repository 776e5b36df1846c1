/*
 * Provides current date and time strings and reusable SimpleDateFormat instances. Because
 * SimpleDateFormat is not thread-safe, each fixed pattern is cached per thread in a ThreadLocal,
 * filled lazily by the getters or by initialValue in DateFormatter, so threads never share one
 * instance. dataAtual and horaAtual instead build a locale-default format on each call.
 */
package com.cylenor.fennetra

import java.text.SimpleDateFormat
import java.util.Date

object UtilsTime {
    val dataAtual: String
        get() = SimpleDateFormat.getDateInstance().format(Date())

    val horaAtual: String
        get() = SimpleDateFormat.getTimeInstance().format(Date())

    val dataHoraAtual: String
        get() = ddMMyyyyHHmmssFormat.format(Date())

    // Formato yyyyMMdd, reaproveitado por thread.
    val yyyyMMddFormat: SimpleDateFormat
        get() {
            // The first read on a thread creates the format and stores it, and later reads on that
            // thread return the same object.
            val format = DATE_FORMAT_YYYY_MM_DD.get()
            return if (format != null) {
                format
            } else {
                val newFormat = SimpleDateFormat("yyyyMMdd")
                DATE_FORMAT_YYYY_MM_DD.set(newFormat)
                newFormat
            }
        }

    val HHmmssFormat: SimpleDateFormat
        get() {
            val format = DATE_FORMAT_HH_MM_SS.get()
            return if (format != null) {
                format
            } else {
                val newFormat = SimpleDateFormat("HHmmss")
                DATE_FORMAT_HH_MM_SS.set(newFormat)
                newFormat
            }
        }

    val ddMMyyyyFormat: SimpleDateFormat
        get() {
            val format = DATE_FORMAT_DD_MM_YYYY.get()
            return if (format != null) {
                format
            } else {
                val newFormat = SimpleDateFormat("dd/MM/yyyy")
                DATE_FORMAT_DD_MM_YYYY.set(newFormat)
                newFormat
            }
        }

    /**
     * initialValue gives each thread its own dash-separated format on its first get(), and the
     * result is today's date as dd-MM-yyyy.
     */
    val ddMMyyyyTracoFormat: String
        get() = DateFormatter.DATE_FORMAT_DD_MM_YYYY_TRACO.get()
            ?.format(Date()) ?: ""

    val ddMMyyyyHHmmssTracoFormat: String
        get() = DateFormatter.DATE_FORMAT_DD_MM_YYYY_HH_MM_SS_TRACO.get()
            ?.format(Date()) ?: ""


    /**
     * Parses data with the caller's format and rewrites it as dd/MM/yyyy HH:mm:ss. Text that does
     * not match formatoAtual throws ParseException to the caller.
     */
    fun stringToDateTime(formatoAtual: SimpleDateFormat, data: String): String =
        ddMMyyyyHHmmssFormat.format(formatoAtual.parse(data))

    /**
     * There is one slot per pattern, and each thread sees only the value it set itself, starting
     * from null.
     */
    private val DATE_FORMAT_DD_MM_YYYY_HH_MM_SS = ThreadLocal<SimpleDateFormat>()
    private val DATE_FORMAT_YYYY_MM_DD = ThreadLocal<SimpleDateFormat>()
    private val DATE_FORMAT_DD_MM_YYYY = ThreadLocal<SimpleDateFormat>()
    private val DATE_FORMAT_HH_MM_SS = ThreadLocal<SimpleDateFormat>()

    private val ddMMyyyyHHmmssFormat: SimpleDateFormat
        get() {
            val format = DATE_FORMAT_DD_MM_YYYY_HH_MM_SS.get()
            return if (format != null) {
                format
            } else {
                val newFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                DATE_FORMAT_DD_MM_YYYY_HH_MM_SS.set(newFormat)
                newFormat
            }
        }



    /**
     * Holds the dash-separated formats, whose ThreadLocals create their value on first access
     * instead of through a null check.
     */
    object DateFormatter {
        val DATE_FORMAT_DD_MM_YYYY_TRACO: ThreadLocal<SimpleDateFormat?> = object : ThreadLocal<SimpleDateFormat?>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("dd-MM-yyyy")
            }
        }

        val DATE_FORMAT_DD_MM_YYYY_HH_MM_SS_TRACO: ThreadLocal<SimpleDateFormat?> = object : ThreadLocal<SimpleDateFormat?>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
            }
        }
    }
}
