/*
 * Runs a CliSiTef card-payment transaction for a Flutter client and reports every step to an
 * EventChannel sink as a map or an error. iniciarSitef starts the transaction, and CliSiTef then
 * calls onData for each field or prompt and onTransactionResult for each stage outcome. onData
 * copies receipt, card, NSU and date fields into transacaoSitef. It then either continues at once
 * or leaves the transaction waiting for Flutter to answer through resumirVenda,
 * processarInputValue or opcaoSelecionada. The print flags record which receipt copies are done,
 * so that stage results decide whether to send a receipt, ask about a second copy, or emit the
 * final transaction map.
 */
package com.cylenor.fennetra

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import br.com.softwareexpress.sitef.android.CliSiTef
import br.com.softwareexpress.sitef.android.ICliSiTefListener
import com.cylenor.qualitypdv.dataservice.Repository
import io.flutter.plugin.common.EventChannel
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import fennetra.Printer

/**
 * All constructor arguments are optional. activity is handed to CliSiTef and to Printer, events
 * receives every map and error, and transacao replaces the placeholder transaction when
 * iniciarSitef runs.
 */
class SitefService(
    private val activity: Activity? = null,
    var events: EventChannel.EventSink? = null,
    var transacao: Transacao? = null,
): ICliSiTefListener {
    /**
     * Receipt copies already handled. The field handlers, stage 1 and imprimirSegundaVia set them,
     * and stage 2 reads imprimiuSegundaVia to decide whether to finish without asking.
     */
    private var imprimiuPrimeiraVia = false
    private var imprimiuSegundaVia = false
    /**
     * Set by fields 70, 71 and 72. When set, the matching receipt is printed as soon as its field
     * arrives instead of being sent to Flutter.
     */
    private var somentePrimeiraVia = false
    private var somenteSegundaVia = false
    /**
     * Set by field 3203. A successful stage 1 then marks both copies done, so no receipt is sent.
     */
    private var testeComunicacao = false
    /**
     * Captured once, when the service is constructed, and sent to both startTransaction and
     * finishTransaction. Both calls therefore carry identical values even if the clock moves on in
     * between.
     */
    private var dataAtual = UtilsTime.yyyyMMddFormat.format(Date())
    private var horaAtual = UtilsTime.HHmmssFormat.format(Date())
    /**
     * Holds the buffer from command 4 and is cleared by command 14.
     */
    private var cabecalhoSelecao: String = ""
    /**
     * Placeholder until iniciarSitef copies transacao in. Each onData field then replaces it with
     * a modified copy.
     */
    private var transacaoSitef = Transacao(
        mensagem = "mensagem por fazer",
        statusTransacao = "S"
    )

    private val clisitef by lazy { CliSiTef.getInstance() }
    /**
     * Bound to the main looper and registered with CliSiTef in init as its message handler.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private var watchers: List<TextWatcher> = emptyList()

    /**
     * Evaluated once, on first use, and fixed for the life of this service. startTransaction and
     * finishTransaction both send it; on the idVenda == 0 path it is a random number from 0 to
     * 100000000 inclusive.
     */
    private val cupomFiscal: String by lazy {
        // The first read happens inside iniciarSitef, after transacao has been copied in, so
        // idVenda comes from the caller. A read before that point would fix the value from the
        // placeholder transaction.
        if (transacaoSitef.idVenda == 0L)
            (0..100000000).random().toString()
        else
            transacaoSitef.idVenda.toString()
    }

    // MARK: - Init
    init {
        // Reading clisitef here creates the lazy CliSiTef instance when the service is built.
        clisitef.setMessageHandler(handler)
    }

    /// MARK: - SITEF
    fun iniciarSitef() {
        // The activity must be set before startTransaction is called.
        clisitef.setActivity(activity)

        // With a null transacao the placeholder stays, so its idVenda decides the branch below.
        transacao?.let {
            transacaoSitef = it
        }

        // Only "CREDITO" and "TEF CREDITO" select code 3; any other prazo, such as "DEBITO",
        // selects 2.
        val codigoParcelado = if (transacaoSitef.prazo == "CREDITO" || transacaoSitef.prazo == "TEF CREDITO") "3" else "2"

        CliSiTef.getInstance()?.let {
            // With idVenda 0 the function code is 110 and the amount is empty. Otherwise the
            // amount is truncated to two decimals and written with a comma, so 12.349 becomes
            // "12,34".
            if (transacaoSitef.idVenda == 0L)
                clisitef.startTransaction(this, 110, "", cupomFiscal, dataAtual, horaAtual, "00001", "")
            else
                // pagamento de venda com sitef
                clisitef.startTransaction(
                    this,
                    codigoParcelado.toInt(),
                    transacaoSitef.valorTransacao.setScale(2, RoundingMode.DOWN).toString().replace('.', ','),
                    cupomFiscal,
                    dataAtual,
                    horaAtual,
                    "00001",
                    ""
                )
        }
    }


    /**
     * Logs the transaction text, prints the customer receipt, then emits the final transaction
     * map. It answers the second-copy question that stage 2 sends.
     */
    fun imprimirSegundaVia() {
        Repository.postLogs(transacaoSitef.toString(), {}, {})
        imprimiuSegundaVia = imprimirVia(transacaoSitef.cupomCliente)
        finalizarActivity(0)
    }

    /**
     * Emits the final transaction map without printing anything.
     */
    fun finalizarVenda() {
        finalizarActivity(0)
    }

    /**
     * Passes the text to continueTransaction, as processarInputValue does. Both answer prompts
     * that onData left pending.
     */
    fun resumirVenda(codigo: String) {
        clisitef.continueTransaction(codigo)
    }

    fun cancelarVenda() {
        clisitef.abortTransaction(1)
    }

    fun processarInputValue(value: String) {
        clisitef.continueTransaction(value)
    }

    /**
     * Always emits a map with command, fieldId and the raw buffer, even for fields handled here.
     * Commands 20, 21, 22, 29–31, 34 and 41 do not call continueTransaction, so the transaction
     * waits for Flutter to answer.
     */
    override fun onData(
        currentStage: Int,
        command: Int,
        fieldId: Int,
        minLength: Int,
        maxLength: Int,
        input: ByteArray?
    ) {
        val data = mutableMapOf<String, Any>()

        data["command"] = command
        data["fieldId"] = fieldId
        data["message"] = clisitef.buffer

        // Under command 0, fieldId identifies the value held in the buffer. Each branch stores
        // that value into a copy of transacaoSitef and continues with an empty answer.
        when (command) {
            0 -> {
                when (fieldId) {
                    CAMPO_COMPROVANTE_ESTABELESCIMENTO -> {
                        transacaoSitef = transacaoSitef.copy(
                            cupomEstabelecimento = clisitef.buffer
                        )

                        // Once field 71 or 72 has been seen, the establishment receipt prints on
                        // arrival and both copy flags end up true, because imprimirVia returns
                        // true.
                        if (somenteSegundaVia) {
                            imprimiuPrimeiraVia = true
                            imprimiuSegundaVia = imprimirVia(
                                transacaoSitef.cupomEstabelecimento
                            )
                        }

                        clisitef.continueTransaction("")
                    }
                    CAMPO_COMPROVANTE_CLIENTE -> {
                        transacaoSitef = transacaoSitef.copy(
                            cupomCliente = clisitef.buffer
                        )
                        // retornoOperadora is set from the same buffer as cupomCliente.
                        transacaoSitef = transacaoSitef.copy(
                            retornoOperadora = clisitef.buffer
                        )

                        // This is the counterpart of the establishment branch and is driven by
                        // field 70 or 72.
                        if (somentePrimeiraVia) {
                            imprimiuPrimeiraVia = imprimirVia(
                                transacaoSitef.cupomCliente
                            )
                            imprimiuSegundaVia = true
                        }

                        clisitef.continueTransaction("")
                    }
                    CAMPO_COMPROVANTE_VIA_LOJISTA -> {
                        somentePrimeiraVia = true
                        clisitef.continueTransaction("")
                    }
                    CAMPO_COMPROVANTE_VIA_PORTADOR -> {
                        somenteSegundaVia = true
                        clisitef.continueTransaction("")
                    }
                    CAMPO_COMPROVANTE_VIA_TODOS -> {
                        somentePrimeiraVia = true
                        somenteSegundaVia = true
                        clisitef.continueTransaction("")
                    }
                    CAMPO_CODIGO_BANDEIRA -> {
                        // The buffer must be numeric, or toInt throws. The same text is also kept
                        // as the description.
                        transacaoSitef = transacaoSitef.copy(
                            codigoBandeira = clisitef.buffer.toInt(),
                            descricaoBandeira = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }
                    CAMPO_NUMERO_CARTAO -> {
                        transacaoSitef = transacaoSitef.copy(
                            cartao = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }
                    CAMPO_NSU -> {
                        transacaoSitef = transacaoSitef.copy(
                            nsu = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }
                    CAMPO_DATA_TRANSACAO -> {
                        // The buffer is parsed with the 14-digit pattern yyyyMMddHHmmss.
                        transacaoSitef = transacaoSitef.copy(
                            dataTransacao = UtilsTime
                                .stringToDateTime(
                                    formatoAtual = SimpleDateFormat("yyyyMMddHHmmss"),
                                    data = clisitef.buffer
                                )
                        )
                        clisitef.continueTransaction("")
                    }
                    CAMPO_TESTE_COMUNICACAO -> {
                        testeComunicacao = true
                        clisitef.continueTransaction("")
                    }
                    CAMPO_TIPO_TRANSACAO -> {
                        // Only the first two characters are parsed, so a buffer starting "02"
                        // gives 2. An empty or non-numeric prefix throws.
                        transacaoSitef = transacaoSitef.copy(
                            tipoTransacao = clisitef.buffer.take(2).toInt()
                        )
                        clisitef.continueTransaction("")
                    }
                    CAMPO_NSU_AUTORIZADORA -> {
                        transacaoSitef = transacaoSitef.copy(
                            nsuAutorizadora = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }
                    CAMPO_NSU_HOST -> {
                        transacaoSitef = transacaoSitef.copy(
                            nsuSitef = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }
                    // o valor da transação não é lido aqui
                    CAMPO_VALOR_TRANSACAO -> clisitef.continueTransaction("")
                    else -> clisitef.continueTransaction("")
                }
            }
            1, 2, 3 -> {
                clisitef.continueTransaction("")
            }
            11, 12, 13 -> {
                clisitef.continueTransaction("")
            }
            // Command 14 clears the header saved by command 4.
            14 -> {
                cabecalhoSelecao = ""
                clisitef.continueTransaction("")
            }
            // The event is sent without continuing, so the transaction waits for an answer from
            // Flutter.
            20, 22 -> {}
            // The option list is added to the event, and the chosen key comes back through
            // opcaoSelecionada.
            21 -> popularListaOpcao(data)
            // The length limits are added to the event, and the typed answer comes back through
            // processarInputValue.
            29, 30, 31 -> {
                data["minLength"] = minLength
                data["maxLength"] = maxLength
            }
            41, 34 -> {
                data["minLength"] = minLength
                data["maxLength"] = maxLength
            }
            4 -> {
                cabecalhoSelecao = clisitef.buffer
                clisitef.continueTransaction("")
            }
            else -> clisitef.continueTransaction("")
        }

        // For handled commands this emit runs after continueTransaction has already been called.
        events?.success(data)
    }

    /**
     * A resultCode of 0 is handled per stage. Each listed negative code becomes an error event
     * with a fixed message and empty details. Any other code is reported under its own number with
     * a generic message.
     */
    override fun onTransactionResult(currentStage: Int, resultCode: Int) {
        val data = mutableMapOf<String, Any>()
        data["resultCode"] = resultCode
        data["currentStage"] = currentStage

        when (resultCode) {
            0 -> {
                when (currentStage) {
                    1 -> {
                        // Confirms the transaction with the same cupomFiscal, date and time that
                        // startTransaction used.
                        clisitef.finishTransaction(1, cupomFiscal, dataAtual, horaAtual, "")
                        transacaoSitef = transacaoSitef.copy(
                            statusTransacao = "S",
                            mensagem = "{}"
                        )

                        // For example, with a blank establishment receipt the customer receipt is
                        // sent and imprimiuSegundaVia becomes true, so stage 2 finishes at once.
                        // Nothing is sent after a communication test or when a copy was already
                        // printed.
                        if (testeComunicacao) {
                            imprimiuPrimeiraVia = true
                            imprimiuSegundaVia = true
                        } else if (!imprimiuPrimeiraVia){
                            if (transacaoSitef.cupomEstabelecimento.isBlank()) {
                                data["comprovante"] = transacaoSitef.cupomCliente
                                imprimiuSegundaVia = true
                            } else {
                                data["comprovante"] = transacaoSitef.cupomEstabelecimento
                                imprimiuPrimeiraVia = true
                            }
                        }
                        // Emitted even when no comprovante was added.
                        events?.success(data)
                    }
                    2 -> {
                        transacaoSitef = transacaoSitef.copy(
                            mensagem = "Transação Aprovada"
                        )
                        // If the second copy is already done, stage 2 finishes here. Otherwise it
                        // asks the question and waits for imprimirSegundaVia or finalizarVenda.
                        if (imprimiuSegundaVia) {
                            finalizarActivity(0)
                            return
                        }
                        data["message"] = "Deseja imprimir a segunda via?"
                        events?.success(data)
                        return
                    }
                    else -> return
                }
            }
            -100 -> {
                events?.error(
                    "-100",
                    "Erro -100: Erro interno do módulo",
                    ""
                )
            }
            -50 -> {
                events?.error(
                    "-50",
                    "Erro -50: Transação não segura",
                    ""
                )
            }
            -43 -> {
                events?.error(
                    "-43",
                    "Erro -43:  Falha no pinpad",
                    ""
                )
            }
            -40 -> {
                events?.error(
                    "-40",
                    "Erro -40: Transação negada pelo Sitef",
                    ""
                )
            }
            -9 -> {
                events?.error(
                    "-9",
                    "Erro -9: A automação chamou a rotina " +
                            "ContinuaFuncaoSiTefInterativo sem antes iniciar uma função " +
                            "iterativa",
                    ""
                )
            }
            -6 -> {
                events?.error(
                    "-6",
                    "Erro -6: Operação Cancelada pelo Usuário",
                    ""
                )
            }
            -5 -> {
                events?.error(
                    "-5",
                    "Erro -5: Sem Comunicação com SiTef",
                    ""
                )
            }
            -4 -> {
                events?.error(
                    "-4",
                    "Erro -4: Falta de memória para rodar a função",
                    ""
                )
            }
            -3 -> {
                events?.error(
                    "-3",
                    "Erro -3: Fornecida uma modalidade inválida",
                    ""
                )
            }
            -2 -> {
                events?.error(
                    "-2",
                    "Erro -2: Operação Cancelada pelo Operador",
                    ""
                )
            }
            -1 -> {
                events?.error(
                    "-1",
                    "Erro -1: Módulo Não Inicializado",
                    ""
                )
            }
            else -> {
                // The result code's text becomes the error code so Flutter can tell unlisted codes
                // apart.
                events?.error(
                    resultCode.toString(),
                    "Ocorreu um erro durante a venda",
                    ""
                )
            }
        }
    }

    // MARK: - Private Methods
    private fun finalizarActivity(resultCode: Int) {
        // The finalizar flag marks this as the last event of the transaction, carrying the JSON of
        // transacaoSitef.
        val data = mutableMapOf<String, Any>()

        data["transacao"] = transacaoSitef.toJson()
        data["resultCode"] = resultCode
        data["finalizar"] = true
        events?.success(data)
    }

    /**
     * Splits the receipt into lines and prints them when an activity exists. It returns true on
     * every path, including a null activity and a logged exception, so callers' flags always
     * become true.
     */
    private fun imprimirVia(via: String): Boolean {
        val data = mutableMapOf<String, Any>()
        try {
            data["text"] = via.split("\n")

            activity?.let {
                val printer = Printer(it)
                printer.printerInternalImpStart()
                printer.imprimeBmpFromText(data)
            }
        } catch (e: Throwable) {
            Repository.postLogs(e.toString(), {}, {})
            return true
        }

        return true
    }

    /**
     * Drops the last character, splits on ";", and maps the number before each ":" to the text
     * after it. For example, "1:Debito;2:Credito;" gives {1=Debito, 2=Credito}. Later duplicate
     * keys overwrite earlier ones, a non-numeric key throws, and an empty buffer makes take(-1)
     * throw.
     */
    private fun converterMap(mensagensSitef: String): Map<Int, String> {
        val map: MutableMap<Int, String> = mutableMapOf()

        mensagensSitef.take(mensagensSitef.length - 1).split(";").map {
             map.put(it.substringBefore(":").toInt(), it.substringAfter(":"))
        }

        return map
    }

    private fun popularListaOpcao(dados: MutableMap<String, Any>) {
        dados["opcoes"] = converterMap(clisitef.buffer)
    }

    /**
     * The selected option key is sent as text.
     */
    fun opcaoSelecionada(posicao: Int) {
        clisitef.continueTransaction(posicao.toString())
    }

    /**
     * Works in UTC: the year minus the month (1-based), the day of month and the hour. For year Y,
     * month 3, day 10 and hour 14 the result is Y − 27.
     */
    private fun getSenhaDia(): Int {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.time = Date()
        return cal.get(Calendar.YEAR) -
                (cal.get(Calendar.MONTH) + 1) -
                cal[Calendar.DAY_OF_MONTH] -
                cal[Calendar.HOUR_OF_DAY]
    }

    // MARK: - Companion
    companion object {
        /**
         * These are compared against fieldId under command 0 in onData. Values 70–72 select which
         * receipt copies print on arrival.
         */
        private const val CAMPO_COMPROVANTE_CLIENTE = 121
        private const val CAMPO_COMPROVANTE_ESTABELESCIMENTO = 122
        private const val CAMPO_CODIGO_BANDEIRA = 132
        private const val CAMPO_NUMERO_CARTAO = 512
        private const val CAMPO_VALOR_TRANSACAO = 145
        private const val CAMPO_NSU = 133
        private const val CAMPO_DATA_TRANSACAO = 105
        private const val CAMPO_TESTE_COMUNICACAO = 3203
        private const val CAMPO_NSU_AUTORIZADORA = 135
        private const val CAMPO_NSU_HOST = 134
        private const val CAMPO_TIPO_TRANSACAO = 100

        private const val CAMPO_COMPROVANTE_VIA_LOJISTA = 70
        private const val CAMPO_COMPROVANTE_VIA_PORTADOR = 71
        private const val CAMPO_COMPROVANTE_VIA_TODOS = 72
    }
}
