/*
 * Reformats an EditText's content on every keystroke, either as Brazilian-real currency or as a
 * five-digit zero-padded code. onTextChanged passes the raw text to formatarValor, which parses it
 * through the chosen Formatador, adjusts the number and formats it back. When the result differs,
 * the watcher writes it while detached from the field, and it always leaves the cursor at the end;
 * maximo caps the value.
 */
package com.cylenor.fennetra

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale

class DecimalTextWatcher(
    private val campo: EditText,
    private val formatador: Formatador,
    private val maximo: BigDecimal = BigDecimal.valueOf(Double.MAX_VALUE)
)
    : TextWatcher {

    enum class Formatador {
        MONETARIO {
            override fun getValorFormatado(valor: BigDecimal): String =
                NumberFormat.getCurrencyInstance(Locale("pt","BR")).format(valor)

            // Text that cannot be parsed counts as zero, so clearing the field yields a formatted
            // zero.
            override fun getValor(string: String): Number =
                try { NumberFormat.getCurrencyInstance(Locale("pt","BR")).parse(string) }
                catch (ex: ParseException) { 0 }
        },
        COD_FUNCIONARIO {
            internal val format: NumberFormat = DecimalFormat("00000")

            override fun getValorFormatado(valor: BigDecimal): String = format.format(valor)

            override fun getValor(string: String): Number =
                try { format.parse(string) }
                catch (ex: ParseException) { 0 }
        };

        abstract fun getValorFormatado(valor: BigDecimal): String
        abstract fun getValor(string: String): Number
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        val atual = charSequence.toString()
        val proximo = formatarValor(charSequence)
        if ( atual == proximo ) campo.setSelection(campo.text.length)
        else {
            // Detaching before setText keeps this programmatic change from calling onTextChanged
            // again in a loop.
            campo.removeTextChangedListener(this@DecimalTextWatcher)
            campo.setText(proximo)
            campo.setSelection(campo.text.length)
            campo.addTextChangedListener(this@DecimalTextWatcher)
        }
    }

    override fun afterTextChanged(s: Editable) {}

    private fun formatarValor(s: CharSequence): String {
        // NumberFormat.parse returns a Long or a Double, or the fallback is the Int 0; going
        // through toString lets BigDecimal accept any of them.
        var valor = BigDecimal(formatador.getValor(s.toString()).toString())
        when (formatador) {
            Formatador.MONETARIO -> {
                when {
                    // A deletion leaves fewer decimals, so the reformatted text is longer than the
                    // input and the point moves left: "R$ 1,2" parses to 1.2, formats as "R$
                    // 1,20", and becomes 0.12, shown as "R$ 0,12".
                    formatador.getValorFormatado(valor).length > s.toString().length -> {
                        valor = valor.movePointLeft(1)
                    }
                    // A typed digit adds a third decimal: "R$ 1,235" parses to 1.235 and, while
                    // ten times the value stays under maximo, becomes 12.35. Otherwise the value
                    // is clamped to maximo.
                    valor < maximo && valor.movePointRight(1) < maximo -> {
                        if ( valor.movePointRight(1).compareTo(maximo) == -1
                            || valor.movePointRight(1).compareTo(maximo) == 0)
                            valor = valor.movePointRight(1)
                    }
                    else -> valor = maximo
                }
            }
            else -> if ( valor.toBigInteger() > maximo.toBigInteger() ) valor = maximo
        }
        return formatador.getValorFormatado(valor)
    }
}
