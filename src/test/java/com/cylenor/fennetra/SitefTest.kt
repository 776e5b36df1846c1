/*
 * Tests the SiTef flows of the app against the CliSiTef library: activation through
 * activate_sitef, the administrative menu opened by menu_tef and played in SitefActivity, a credit
 * sale on screen, aborts, and sales driven over the event stream with "sitef" method calls. `dart`
 * plays the Dart end on the app's activity, collecting replies and events, and `printed` collects
 * what was printed. The Recording subclass notes the coupon passed to each start and finish and
 * can force the field id the screen sees. The SitefActivity helpers press buttons, type, tap list
 * rows and read the result intent, idling the main looper where the library's posted callbacks
 * must run before the next check.
 */
package com.cylenor.fennetra

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.softwareexpress.sitef.android.CliSiTef
import br.com.softwareexpress.sitef.android.ICliSiTefListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class SitefTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own DartSide and Printed.
     */
    private val dart = DartSide()
    private val printed = Printed(dart.activity)

    /**
     * The store number defaults to "00000001"; an empty one makes configure answer -1, as the
     * first test shows.
     */
    private fun activate(loja: String = "00000001") = dart.call(
        "activate_sitef", mapOf(
            "CNPJ" to "12.345.678/0001-90", "OTP" to "123456", "IP_SERVIDOR_TEF" to "127.0.0.1",
            "NUMERO_LOJA" to loja, "NUMERO_TERMINAL" to "PDV00001"
        )
    )

    /** The library, keeping the fiscal coupon that each start and finish sends; campo stands for its field. */
    private class Recording(context: Context, var campo: Int? = null) : CliSiTef(context) {
        // Start and finish each add their taxInvoice, so one whole transaction leaves two entries.
        val cupons = mutableListOf<String>()
        // While campo is null the library's own field id is used; setting it makes the screen see
        // another field for the same prompt.
        override fun getFieldId() = campo ?: super.getFieldId()
        override fun startTransaction(listener: ICliSiTefListener, functionId: Int, value: String, taxInvoice: String, date: String, time: String, operator: String, params: String) =
            super.startTransaction(listener, functionId, value, taxInvoice, date, time, operator, params).also { cupons += taxInvoice }
        override fun finishTransaction(confirma: Int, taxInvoice: String, date: String, time: String, params: String) =
            super.finishTransaction(confirma, taxInvoice, date, time, params).also { cupons += taxInvoice }
    }

    /**
     * configure with non-empty ip, store and terminal makes this object the library's shared
     * instance in place of the one activation set, so the flow that follows goes through the
     * recording.
     */
    private fun record() = Recording(dart.activity).also { it.configure("127.0.0.1", "00000001", "PDV00001", "") }

    /**
     * Idles after setup so the prompts the library posts at start reach the screen before the test
     * looks at it.
     */
    private fun openSitef(intent: Intent): SitefActivity =
        Robolectric.buildActivity(SitefActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }

    /**
     * A credit sale of 10.5 for sale 7; the tests expect "7" as the coupon for both start and
     * finish.
     */
    private fun saleIntent() = Intent(dart.activity, SitefActivity::class.java)
        .putExtra("TRANSACAO", Transacao(idVenda = 7, valorTransacao = BigDecimal("10.5"), prazo = "CREDITO"))

    private fun SitefActivity.click(id: Int) {
        findViewById<Button>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * No idle is needed: the text watcher reformats on each append, synchronously.
     */
    private fun SitefActivity.type(digits: String) {
        val input = findViewById<EditText>(R.id.sitef_input_id)
        digits.forEach { input.text.append(it) }
    }

    private fun SitefActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Rows are counted from 1. The list is measured at 480 wide and at most 800 high, then laid
     * out, so view holders exist to click.
     */
    private fun SitefActivity.tapOption(option: Int) {
        val list = findViewById<RecyclerView>(R.id.sitef_list_id)
        assertEquals(View.VISIBLE, list.visibility)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 480, list.measuredHeight)
        list.findViewHolderForAdapterPosition(option - 1)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * A missing result code reads as -99, which no check here expects.
     */
    private fun SitefActivity.result(): Pair<Int, Transacao> {
        assertTrue(isFinishing)
        val data = shadowOf(this).resultIntent
        return data.getIntExtra("TRANSACAO_RESULT_CODE", -99) to data.getSerializableExtra("TRANSACAO") as Transacao
    }

    @Test
    fun menuTefBeforeActivationAnswersMinusOneAndActivationCreatesTheService() {
        // Clears the library's shared instance, so nothing configured by an earlier test leaks in.
        CliSiTef::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // An empty store number makes activation answer -1 and leaves no service, so menu_tef
        // answers -1 with a toast.
        assertEquals(listOf(-1), activate(loja = "").values)
        assertNull(dart.activity.sitefService)
        assertEquals(listOf(-1), dart.call("menu_tef").values)
        assertEquals("Sitef não foi iniciada com sucesso...", ShadowToast.getTextOfLatestToast())

        assertEquals(listOf(0), activate().values)
        assertNotNull(dart.activity.sitefService)
    }

    @Test
    fun menuTefCommunicationTestRepliesWithTheTransaction() {
        activate()
        val library = record()
        // The reply is still pending here and is answered only when the activity result comes
        // back.
        val reply = dart.call("menu_tef")
        val started = shadowOf(dart.activity).nextStartedActivityForResult
        assertEquals(10, started.requestCode)
        val sitef = openSitef(started.intent)
        assertEquals("Funcoes administrativas", sitef.title)
        // Option 1 is the communication test: the library shows one message and then ends with
        // result 0.
        sitef.tapOption(1)

        val (code, _) = sitef.result()
        assertEquals(0, code)
        // The result is handed to the activity by hand, which answers the pending reply with the
        // transaction as a map.
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(sitef).resultIntent)
        val transacao = reply.values.single() as Map<*, *>
        assertEquals("S", transacao["flStatus"])
        assertEquals("Transação Aprovada", transacao["txMensagem"])
        // The same coupon went to start and to finish.
        assertEquals(library.cupons[0], library.cupons[1])
    }

    @Test
    fun cancellationFormatsTheValuePrintsAndOffersTheSecondVia() {
        activate()
        dart.call("menu_tef")
        val sitef = openSitef(shadowOf(dart.activity).nextStartedActivityForResult.intent)
        // Option 3 is the cancellation, which asks first for the original value and then for the
        // NSU.
        sitef.tapOption(3)
        assertEquals("Valor da transacao original", sitef.text(R.id.sitef_input_titulo_id))
        sitef.type("1050")
        // Typed digits fill in through the cents, so "1050" shows as R$ 10,50, with a non-breaking
        // space after R$.
        assertEquals("R$\u00a010,50", sitef.text(R.id.sitef_input_id))
        sitef.click(R.id.sitef_input_btn_ok_id)
        assertEquals("NSU da transacao original", sitef.text(R.id.sitef_input_titulo_id))
        sitef.type("123")
        // With value 1050 cents and NSU 123 the cancellation is approved; the first receipt is
        // printed and the screen asks about the second copy.
        sitef.click(R.id.sitef_input_btn_ok_id)

        assertEquals(1, printed.images().size)
        assertEquals("Deseja imprimir a segunda via?", sitef.text(R.id.sitef_sim_nao_text_id))
        sitef.click(R.id.sitef_sim_nao_text_btn_ok_id)
        assertEquals(2, printed.images().size)
        val (code, transacao) = sitef.result()
        assertEquals(0, code)
        // The library builds the value text from cents, so 1050 prints as "10,50".
        assertTrue(transacao.cupomCliente, transacao.cupomCliente.contains("VALOR: R$ 10,50"))
        assertTrue(transacao.cupomCliente.contains("NSU ORIGINAL: 123"))
    }

    @Test
    fun creditSaleOnTheScreenRunsToTheSecondVia() {
        activate()
        val library = record()
        val sitef = openSitef(saleIntent())
        assertEquals("0000 0000 0000 0000", sitef.findViewById<EditText>(R.id.sitef_input_id).hint)
        sitef.type("4111111111111111")
        // Digits are grouped in fours, as the hint shows.
        assertEquals("4111 1111 1111 1111", sitef.text(R.id.sitef_input_id))
        library.campo = 500 // as the supervisor password, what was typed goes on all the same
        sitef.click(R.id.sitef_input_btn_ok_id)
        library.campo = null
        // Option 2 is the instalment sale, followed by 3 instalments.
        sitef.tapOption(2)
        sitef.type("3")
        sitef.click(R.id.sitef_input_btn_ok_id)
        // The sale value 10.5 is shown as 10,50.
        assertEquals("Confirma R$ 10,50?", sitef.text(R.id.sitef_sim_nao_text_id))
        sitef.click(R.id.sitef_sim_nao_text_btn_ok_id)
        assertEquals("Retire o cartao", sitef.text(R.id.sitef_text_id))
        sitef.click(R.id.sitef_text_btn_ok_id)
        assertEquals(1, printed.images().size)
        sitef.click(R.id.sitef_sim_nao_text_btn_ok_id)
        assertEquals(2, printed.images().size)

        val (code, transacao) = sitef.result()
        assertEquals(0, code)
        // The card is masked to its first 6 and last 4 digits.
        assertEquals("411111******1111", transacao.cartao)
        // A card starting with 4 gets brand code 00002 from the library, read here as 2.
        assertEquals(2, transacao.codigoBandeira)
        assertTrue(transacao.nsu.matches(Regex("\\d{6}")))
        assertTrue(transacao.cupomCliente.contains("CREDITO PARCELADO EM 3X"))
        assertTrue(transacao.cupomEstabelecimento.contains("VIA ESTABELECIMENTO"))
        // Both coupons are the sale id 7 from the intent.
        assertEquals(listOf("7", "7"), library.cupons)
    }

    @Test
    fun cancelButtonInputCancelAndBackAbortTheSale() {
        activate()
        val aborts = listOf<(SitefActivity) -> Unit>(
            { it.click(R.id.sitef_btn_cancelar_id) },
            { it.click(R.id.sitef_input_btn_cancelar_id) },
            { it.onBackPressed(); ShadowLooper.idleMainLooper() },
        )
        for (abort in aborts) {
            val sitef = openSitef(saleIntent())
            abort(sitef)
            assertEquals(-2, sitef.result().first)
            assertEquals("Erro -2: Operação Cancelada pelo Operador", ShadowToast.getTextOfLatestToast())
        }
    }

    /**
     * Sends the "sitef" method with typeSitef plus any extra keys.
     */
    private fun sitef(type: String, vararg extra: Pair<String, Any>) =
        dart.call("sitef", mapOf("typeSitef" to type, *extra))

    /**
     * Listening with a transaction map starts a sale; 10.29 shows up as 10,29 in the confirm
     * prompt.
     */
    private fun listenSale() = dart.listen(
        mapOf(
            "TRANSACAO" to mapOf(
                "idTransacao" to 1, "idVendaMobile" to 9, "numParcelas" to 1, "cdTipoTransacao" to 0,
                "flStatus" to "P", "cdBandeira" to 0, "dateTimeTransacao" to "17/12/2026 10:00:00",
                "statusOperadora" to "S", "prazo" to "CREDITO", "vlTransacao" to 10.29, "cdGestora" to 3
            )
        )
    )

    private fun lastEvent() = dart.events.last() as Map<*, *>

    @Test
    fun saleOverTheEventStream() {
        activate()
        val library = record()
        // Each cancel leaves a new sitefService, as the check after this sale shows, so the sale
        // runs on a service created after record().
        dart.cancel()
        listenSale()
        // Commands 3 and 23 are passed through without input; the flow stops at command 30, the
        // card number field 512, with at least 13 digits.
        assertEquals(listOf(3, 23, 30), dart.events.map { (it as Map<*, *>)["command"] })
        assertEquals(512, lastEvent()["fieldId"])
        assertEquals(13, lastEvent()["minLength"])
        sitef("ENVIAR_VALOR_INPUT", "value" to "5500000000000004")
        // The options text "1:A vista;2:Parcelado;" arrives as a map from position to label.
        assertEquals(mapOf(1 to "A vista", 2 to "Parcelado"), lastEvent()["opcoes"])
        sitef("OPCAO_SITEF", "posicao" to 1)
        assertEquals("Confirma R$ 10,29?", lastEvent()["message"])
        // Status "0" confirms; the library cancels on any other answer.
        sitef("RESUMIR_VENDA_SITEF", "status" to "0")
        assertEquals("Retire o cartao", lastEvent()["message"])
        sitef("RESUMIR_VENDA_SITEF", "status" to "0")
        // Exactly one stage-1 event carries a receipt, and it is the establishment copy.
        val stage1 = dart.events.map { it as Map<*, *> }.single { it["currentStage"] == 1 }
        assertTrue((stage1["comprovante"] as String).contains("VIA ESTABELECIMENTO"))
        assertEquals("Deseja imprimir a segunda via?", lastEvent()["message"])

        // Asking for the second copy prints it once and ends the sale.
        sitef("SEGUNDA_VIA_SITEF")
        assertEquals(1, printed.images().size)
        assertEquals(true, lastEvent()["finalizar"])
        val transacao = lastEvent()["transacao"] as Map<*, *>
        assertEquals("550000******0004", transacao["txCartao"])
        assertTrue((transacao["txNsu"] as String).matches(Regex("\\d{6}")))
        assertTrue((transacao["txCupomCliente"] as String).contains("CREDITO A VISTA"))
        // Both coupons are the idVendaMobile 9 from the listened transaction.
        assertEquals(listOf("9", "9"), library.cupons)

        val first = dart.activity.sitefService
        dart.cancel()
        assertNotSame(first, dart.activity.sitefService)
        dart.events.clear()
        listenSale()
        // A sale cancelled over the channel ends with the error event "error -2".
        sitef("CANCELAR_VENDA_SITEF")
        assertEquals("error -2", dart.events.last())
    }

    @Test
    fun finalizarVendaEndsTheSaleWithoutTheSecondVia() {
        activate()
        dart.cancel()
        listenSale()
        sitef("ENVIAR_VALOR_INPUT", "value" to "4000000000000002")
        sitef("OPCAO_SITEF", "posicao" to 1)
        sitef("RESUMIR_VENDA_SITEF", "status" to "0")
        sitef("RESUMIR_VENDA_SITEF", "status" to "0")
        sitef("FINALIZAR_VENDA_SITEF")
        assertEquals(true, lastEvent()["finalizar"])
        assertEquals(0, lastEvent()["resultCode"])
        assertTrue(printed.images().isEmpty())
    }

    @Test
    fun viaFlagForBothPrintsEachReceiptAsItArrivesAndEndsWithoutAsking() {
        activate()
        dart.cancel()
        // Field 72 is given straight to the service before the sale starts; afterwards both
        // receipts print as they arrive and no receipt is sent as an event.
        dart.activity.sitefService!!.onData(1, 0, 72, 0, 0, null)
        listenSale()
        sitef("ENVIAR_VALOR_INPUT", "value" to "4000000000000002")
        sitef("OPCAO_SITEF", "posicao" to 1)
        sitef("RESUMIR_VENDA_SITEF", "status" to "0")
        assertEquals(2, printed.images().size)
        sitef("RESUMIR_VENDA_SITEF", "status" to "0")
        assertTrue(dart.events.none { (it as Map<*, *>).containsKey("comprovante") })
        assertEquals(true, lastEvent()["finalizar"])
    }
}
