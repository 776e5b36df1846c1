/*
 * Checks Transacao's conversion to and from the maps the channel carries and its Gson field names,
 * UtilsTime's day-first date text, and DecimalTextWatcher's money formatting with a maximum.
 */
package com.cylenor.fennetra

import android.widget.EditText
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class TransacaoTest {
    /**
     * A transaction as the Dart side sends it; idVendaMobile becomes idVenda.
     */
    private val json = mapOf<String, Any?>(
        "idTransacao" to 4, "idVendaMobile" to 9, "numParcelas" to 3, "cdTipoTransacao" to 2, "flStatus" to "P",
        "cdBandeira" to 1, "dateTimeTransacao" to "17/12/2026 10:00:00", "statusOperadora" to "S",
        "prazo" to "CREDITO", "vlTransacao" to 10.5, "cdGestora" to 3
    )

    @Test
    fun fromJsonAndToJsonRoundTripAndWrongTypesThrow() {
        // nsu comes from the constructor and survives fromJson, since the map has no nsu key.
        val transacao = Transacao(nsu = "000042").fromJson(json)
        assertEquals(9L, transacao.idVenda)
        assertEquals("000042", transacao.nsu)
        // Every key but prazo must come back unchanged, except Int values under keys starting with
        // "id", which come back as Long: idTransacao 4 becomes 4L, while numParcelas 3 stays Int.
        val back = transacao.toJson()
        (json - "prazo").forEach { (key, value) ->
            assertEquals(key, if (value is Int) value.toLong().takeIf { key.startsWith("id") } ?: value else value, back[key])
        }
        // Read back from toJson, the transaction is equal apart from prazo, which comes back as
        // the text "null".
        assertEquals(transacao.copy(prazo = "null"), Transacao(nsu = "000042").fromJson(back))
        // A map without cdGestora makes fromJson throw NullPointerException.
        assertThrows(NullPointerException::class.java) { Transacao().fromJson(json - "cdGestora") }
    }

    @Test
    fun gsonWritesTheVmcNamesAndReadsEither() {
        val written = Gson().toJson(Transacao(valorTransacao = BigDecimal("10.50"), nsu = "000042"))
        // Gson writes the VMC_ names and keeps the BigDecimal scale, so 10.50 stays 10.50.
        assertTrue(written.contains("\"VMC_VL_TRANSACAO\":10.50") && written.contains("\"VMC_CD_NSU\":\"000042\""))
        // Reading accepts the plain names and the VMC_ names in the same object.
        val read = Gson().fromJson("""{"vlTransacao":7.25,"txNsu":"1","VMC_TX_BANDEIRA":"VISA"}""", Transacao::class.java)
        assertEquals(BigDecimal("7.25"), read.valorTransacao)
        assertEquals("1" to "VISA", read.nsu to read.descricaoBandeira)
    }

    @Test
    fun stringToDateTimeWritesDayFirstAndRejectsOtherFormats() {
        assertEquals("17/12/2026 09:30:05", UtilsTime.stringToDateTime(SimpleDateFormat("yyyyMMddHHmmss"), "20261217093005"))
        assertEquals("17/12/2026 00:00:00", UtilsTime.stringToDateTime(UtilsTime.yyyyMMddFormat, "20261217"))
        // Text that does not match the format throws ParseException.
        assertThrows(ParseException::class.java) { UtilsTime.stringToDateTime(UtilsTime.HHmmssFormat, "x") }
    }

    @Test
    fun moneyFieldShiftsDigitsThroughTheCentsAndStopsAtTheMaximum() {
        val field = EditText(RuntimeEnvironment.getApplication())
        field.addTextChangedListener(DecimalTextWatcher(field, DecimalTextWatcher.Formatador.MONETARIO, BigDecimal("99.99")))
        // Even empty text is reformatted, giving R$ 0,00.
        field.setText("")
        assertEquals("R$\u00a00,00", field.text.toString())
        "123".forEach { field.text.append(it) }
        // Each digit shifts in from the right: 1 gives 0,01, 2 gives 0,12, 3 gives 1,23.
        assertEquals("R$\u00a01,23", field.text.toString())
        field.text.delete(field.text.length - 1, field.text.length)
        // Deleting the last character shifts right again: 1,23 becomes 0,12.
        assertEquals("R$\u00a00,12", field.text.toString())
        "345".forEach { field.text.append(it) }
        // From 0,12, the digits 3 and 4 give 1,23 and 12,34; the 5 would make 123,45, above 99.99,
        // so the field shows the maximum.
        assertEquals("R$\u00a099,99", field.text.toString())
    }
}
