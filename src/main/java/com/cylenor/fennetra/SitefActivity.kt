/*
 * Runs one transaction through the CliSiTef library on a single screen and hands the collected
 * Transacao back to the calling activity. onCreate reads the Transacao from the intent and starts
 * the library transaction. The library then calls onData again and again: each call either copies
 * a field into transacaoSitef and continues at once, or shows one of four panels (input, text,
 * yes/no, list) whose buttons call continueTransaction or abortTransaction. onTransactionResult
 * ends the flow by printing receipts, asking about the second copy or reporting an error. The
 * print flags, the receipt texts and the watcher list are shared by these callbacks, so the order
 * of the field callbacks decides what gets printed.
 */
package com.cylenor.fennetra

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.softwareexpress.sitef.android.CliSiTef
import br.com.softwareexpress.sitef.android.ICliSiTefListener

import com.cylenor.qualitypdv.dataservice.Repository
import com.cylenor.fennetra.UtilsTime.stringToDateTime
import com.cylenor.fennetra.databinding.ActivitySitefBinding
import com.cylenor.fennetra.databinding.SitefInputLayoutBinding
import com.cylenor.fennetra.databinding.SitefListLayoutBinding
import com.cylenor.fennetra.databinding.SitefSimNaoLayoutBinding
import com.cylenor.fennetra.databinding.SitefTextLayoutBinding
import com.redmadrobot.inputmask.MaskedTextChangedListener

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import fennetra.Printer

class SitefActivity : AppCompatActivity(), ICliSiTefListener {
    /**
     * Set once the first receipt has been handled. When true, the yes/no panel's buttons answer
     * the "second copy" question instead of forwarding a reply to the library.
     */
    private var imprimiuPrimeiraVia: Boolean = false
    /**
     * Once true, stage 2 of onTransactionResult finishes the activity without asking about a
     * second copy.
     */
    private var imprimiuSegundaVia: Boolean = false
    /**
     * Set by CAMPO_COMPROVANTE_VIA_LOJISTA or CAMPO_COMPROVANTE_VIA_TODOS. When the client receipt
     * arrives, it then prints that receipt and marks both copies as done.
     */
    private var somentePrimeiraVia: Boolean = false
    /**
     * Set by CAMPO_COMPROVANTE_VIA_PORTADOR or CAMPO_COMPROVANTE_VIA_TODOS. When the establishment
     * receipt arrives, it then prints that receipt right away.
     */
    private var somenteSegundaVia: Boolean = false

    /**
     * Set when CAMPO_TESTE_COMUNICACAO arrives, so that stage 1 of onTransactionResult prints
     * nothing and marks both copies as done.
     */
    private var testeComunicacao: Boolean = false

    private val binding by lazy { ActivitySitefBinding.inflate(layoutInflater) }
    /**
     * All four panel bindings bind to the same root as the main binding. The panels are views
     * inside one layout, and habilitarComponentes and desabilitarComponentes switch between them
     * by visibility.
     */
    private val sitefInputLayoutBinding by lazy { SitefInputLayoutBinding.bind(binding.root) }
    private val sitefListLayoutBinding by lazy { SitefListLayoutBinding.bind(binding.root) }
    private val sitefTextLayoutBinding by lazy { SitefTextLayoutBinding.bind(binding.root) }
    private val sitefSimNaoLayoutBinding by lazy { SitefSimNaoLayoutBinding.bind(binding.root) }

    /**
     * Date and time are formatted once, when the activity is built. startTransaction and
     * finishTransaction therefore receive the same values for the same transaction.
     */
    private val dataAtual = UtilsTime.yyyyMMddFormat.format(Date())
    private val horaAtual = UtilsTime.HHmmssFormat.format(Date())

    private var cabecalhoSelecao: String = ""

    /**
     * Default used when the intent carries no EXTRA_TRANSACAO. With idVenda left at 0, onCreate
     * starts the transaction with function 110 and an empty value.
     */
    private var transacaoSitef = Transacao(statusTransacao = "S", mensagem = "mensagem por fazer")

    /**
     * Created the first time it is used. The init block uses it at construction, so the shared
     * instance exists before onCreate.
     */
    private val clisitef: CliSiTef by lazy {
        CliSiTef.getInstance()
    }

    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Posts the toast to the UI thread, so it can be called from whichever thread delivers
     * onTransactionResult.
     */
    private fun criarDialog(nome:String){
        runOnUiThread {
            Toast.makeText(this@SitefActivity,nome,Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Field ids compared against the fieldId passed to onData when command is 0. Each one
         * selects which part of the library buffer is stored.
         */
        private const val CAMPO_COMPROVANTE_VIA_PORTADOR = 71
        private const val CAMPO_COMPROVANTE_VIA_LOJISTA = 70
        private const val CAMPO_COMPROVANTE_VIA_TODOS = 72
        private const val CAMPO_COMPROVANTE_ESTABELESCIMENTO = 122
        private const val CAMPO_COMPROVANTE_CLIENTE = 121
        private const val CAMPO_TESTE_COMUNICACAO = 3203
        private const val CAMPO_NUMERO_CARTAO = 512
        private const val CAMPO_CODIGO_BANDEIRA = 132
        private const val CAMPO_DATA_TRANSACAO = 105
        private const val CAMPO_VALOR_TRANSACAO = 145
        private const val CAMPO_TIPO_TRANSACAO = 100
        private const val CAMPO_NSU = 133
        private const val CAMPO_NSU_HOST = 134
        private const val CAMPO_NSU_AUTORIZADORA = 135
    }

    /**
     * Every TextWatcher, mask listener and decimal watcher attached to the input field for the
     * current prompt. removerListeners detaches them all, so the next prompt starts without the
     * previous prompt's formatting.
     */
    private var watchers: MutableList<TextWatcher> = mutableListOf()

    /**
     * Fixed on first access. onCreate reads it only after replacing transacaoSitef from the
     * intent, so a real idVenda is used when one is given. Otherwise a random number in
     * 0..100000000 is used, for example "48213". The same value is then passed again to
     * finishTransaction.
     */
    private val cupomFiscal: String by lazy {
        if (transacaoSitef.idVenda == 0L) {
            (0..100000000).random().toString()
        } else {
            transacaoSitef.idVenda.toString()
        }
    }

    init {
        // Binds the library's message handler to the main looper as soon as the activity object is
        // built, before onCreate registers the activity itself.
        clisitef.messageHandler = handler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = binding.root
        setContentView(view)
        clisitef.activity = this
        binding.sitefBtnCancelarId.setOnClickListener {
            clisitef.abortTransaction(1)
        }
        // Each panel button first shows the progress bar, then replies to the library, then hides
        // its own panel. The panel is hidden last so that hiding the input panel can remove its
        // watchers and filters after the text has been read.
        sitefInputLayoutBinding.sitefInputBtnOkId.setOnClickListener {
            habilitarComponentes(Componente.BARRA_PROGRRESSO)
            if (clisitef.fieldId == 601) {
                // For field 601 only the characters R and $ are removed, keeping separators: "R$
                // 10,00" becomes "10,00".
                val buffer = sitefInputLayoutBinding.sitefInputId.text.toString().replace("[R$]".toRegex(), "").trim()
                clisitef.continueTransaction(buffer)
            } else {
                // The character class also contains commas, so R, $, commas, whitespace and
                // slashes are all stripped. A masked date "12/05/2024" becomes "12052024", and "R$
                // 1.234,56" becomes "1.23456".
                val buffer = sitefInputLayoutBinding.sitefInputId.text.toString().replace("[R,$,\\s,/]".toRegex(), "")
                clisitef.continueTransaction(buffer)

            }
            desabilitarComponentes(Componente.INPUT)
        }

        sitefInputLayoutBinding.sitefInputBtnCancelarId.setOnClickListener {
            habilitarComponentes(Componente.BARRA_PROGRRESSO)
            clisitef.abortTransaction(1)
            desabilitarComponentes(Componente.INPUT)
        }

        sitefTextLayoutBinding.sitefTextBtnOkId.setOnClickListener {
            habilitarComponentes(Componente.BARRA_PROGRRESSO)
            clisitef.continueTransaction("")
            desabilitarComponentes(Componente.TEXT)
        }

        sitefSimNaoLayoutBinding.sitefSimNaoTextBtnOkId.setOnClickListener {
            habilitarComponentes(Componente.BARRA_PROGRRESSO)
            // This panel serves two purposes. Before any receipt has been handled, it answers a
            // command 20 prompt with "0" for OK or "1" for cancel. Afterwards it is the
            // second-copy question, where OK prints cupomCliente and both buttons finish with code
            // 0.
            if (imprimiuPrimeiraVia) {
                imprimiuSegundaVia = imprimirVia(transacaoSitef.cupomCliente)
                // The progress bar is hidden only on the branch that finishes. On the branch that
                // continues, it stays visible until the next callback replaces it.
                desabilitarComponentes(Componente.BARRA_PROGRRESSO)
                finalizarActivity(0)
            } else {
                clisitef.continueTransaction("0")
            }
            desabilitarComponentes(Componente.SIMNAO)
        }

        sitefSimNaoLayoutBinding.sitefSimNaoTextBtnCancelarId.setOnClickListener {
            habilitarComponentes(Componente.BARRA_PROGRRESSO)
            if (imprimiuPrimeiraVia) {
                desabilitarComponentes(Componente.BARRA_PROGRRESSO)
                finalizarActivity(0)
            } else {
                clisitef.continueTransaction("1")
            }
            desabilitarComponentes(Componente.SIMNAO)
        }

        sitefListLayoutBinding.sitefListBtnCancelarId.setOnClickListener {
            habilitarComponentes(Componente.BARRA_PROGRRESSO)
            clisitef.abortTransaction(1)
            desabilitarComponentes(Componente.LISTA)
        }

        if (intent.hasExtra(Constantes.EXTRA_TRANSACAO)) {
            transacaoSitef = intent.getSerializableExtra(Constantes.EXTRA_TRANSACAO) as Transacao
        }

        // "CREDITO" or "TEF CREDITO" selects modality 3. Every other prazo, including null,
        // selects 2.
        val modalidade = if (transacaoSitef.prazo == "CREDITO" || transacaoSitef.prazo == "TEF CREDITO") {
            "3"
        } else {
            "2"
        }
        if (CliSiTef.getInstance() != null) {
            // With no sale id, the transaction starts with function 110 and an empty value, and no
            // progress bar is shown first.
            if (transacaoSitef.idVenda == 0L) {
                clisitef.startTransaction(this, 110, "", cupomFiscal, dataAtual, horaAtual, "00001", "")
            } else {
                habilitarComponentes(Componente.BARRA_PROGRRESSO)
                // The value is cut, not rounded, to two decimals and uses a comma as the
                // separator: 12.345 becomes "12,34".
                clisitef.startTransaction(this, modalidade.toInt(), transacaoSitef.valorTransacao.setScale(2, RoundingMode.DOWN).toString().replace('.', ','), cupomFiscal, dataAtual, horaAtual, "00001", "")
            }
        }
    }

    /**
     * Back does not close the screen directly. It aborts the library transaction, and the activity
     * then ends through onTransactionResult with a non-zero code.
     */
    override fun onBackPressed() {
        habilitarComponentes(Componente.BARRA_PROGRRESSO)
        clisitef.abortTransaction(1)
        desabilitarComponentes(Componente.LISTA)
    }

    /**
     * Command 0 delivers a result field identified by fieldId, with its text in clisitef.buffer.
     * The other commands handled here either update the screen and continue at once, or open a
     * panel and leave the library waiting until a button replies. Any command not listed is
     * acknowledged with an empty reply.
     */
    override fun onData(currentStage: Int, command: Int, fieldId: Int, minLength: Int, maxLength: Int, input: ByteArray?) {
        when (command) {
            0 -> {
                when (fieldId) {
                    CAMPO_COMPROVANTE_VIA_LOJISTA -> {
                        somentePrimeiraVia = true
                        clisitef.continueTransaction("")
                    }
                    // Only the first two characters are parsed: a buffer "03..." gives
                    // tipoTransacao 3. A non-numeric prefix makes toInt throw
                    // NumberFormatException.
                    CAMPO_TIPO_TRANSACAO -> {
                        transacaoSitef = transacaoSitef.copy(
                            tipoTransacao = clisitef.buffer.take(2).toInt()
                        )
                        clisitef.continueTransaction("")
                    }
                    CAMPO_VALOR_TRANSACAO -> {
                        clisitef.continueTransaction("")
                    }

                    CAMPO_NSU -> {
                        transacaoSitef = transacaoSitef.copy(
                            nsu = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }

                    CAMPO_DATA_TRANSACAO -> {
                        transacaoSitef = transacaoSitef.copy(
                            dataTransacao = stringToDateTime(
                                SimpleDateFormat("yyyyMMddHHmmss"), clisitef.buffer
                            )
                        )
                        clisitef.continueTransaction("")
                    }
                    CAMPO_NUMERO_CARTAO -> {
                        transacaoSitef = transacaoSitef.copy(
                            cartao = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }
                    // The same buffer is stored twice, as an Int code and as raw text. A
                    // non-numeric buffer makes toInt throw.
                    CAMPO_CODIGO_BANDEIRA -> {
                        transacaoSitef = transacaoSitef.copy(
                            codigoBandeira = clisitef.buffer.toInt(),
                            descricaoBandeira = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }

                    CAMPO_NSU_HOST -> {
                        transacaoSitef = transacaoSitef.copy(
                            nsuSitef = clisitef.buffer
                        )
                        clisitef.continueTransaction("")
                    }

                    CAMPO_NSU_AUTORIZADORA -> {
                        transacaoSitef = transacaoSitef.copy(
                            nsuAutorizadora = clisitef.buffer
                        )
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

                    // When only the cardholder copy was requested, the establishment receipt is
                    // printed here. imprimiuPrimeiraVia is then set so that stage 1 skips printing
                    // and the yes/no buttons treat their next use as the second-copy question.
                    CAMPO_COMPROVANTE_ESTABELESCIMENTO -> {
                        transacaoSitef = transacaoSitef.copy(
                            cupomEstabelecimento = clisitef.buffer
                        )
                        if (somenteSegundaVia) {
                            imprimiuPrimeiraVia = true
                            imprimiuSegundaVia = imprimirVia(transacaoSitef.cupomEstabelecimento)
                        }
                        clisitef.continueTransaction("")
                    }

                    // cupomCliente and retornoOperadora both receive the full client receipt text.
                    // When somentePrimeiraVia is set, it is printed immediately and both copies
                    // count as done, so stage 2 finishes without asking.
                    CAMPO_COMPROVANTE_CLIENTE -> {
                        transacaoSitef = transacaoSitef.copy(
                            cupomCliente = clisitef.buffer
                        )
                        transacaoSitef = transacaoSitef.copy(
                            retornoOperadora = clisitef.buffer
                        )
                        if (somentePrimeiraVia) {
                            imprimiuPrimeiraVia = imprimirVia(transacaoSitef.cupomCliente)
                            imprimiuSegundaVia = true
                        }
                        clisitef.continueTransaction("")
                    }

                    CAMPO_TESTE_COMUNICACAO -> {
                        testeComunicacao = true
                        clisitef.continueTransaction("")
                    } else -> {
                        clisitef.continueTransaction("")
                    }
                }
            }
            // Commands 1 to 3 show the library's message text under the progress bar. Commands 11
            // to 13 replace it with a fixed loading text.
            1, 2, 3 -> {
                binding.progressBarSitefTextId.text = clisitef.buffer
                clisitef.continueTransaction("")
            }

            // Command 4 stores the header for the next selection list, which criarListaOpcoes
            // later uses as the screen title. Command 14 clears it.
            4 -> {
                cabecalhoSelecao = clisitef.buffer
                clisitef.continueTransaction("")
            }
            11, 12, 13 -> {
                binding.progressBarSitefTextId.text = "Carregando..."
                clisitef.continueTransaction("")
            }
            14 -> {
                cabecalhoSelecao = ""
                clisitef.continueTransaction("")
            }
            // Commands 20, 21, 22 and 29–41 do not call continueTransaction. The library waits
            // until one of the panel buttons, or a list item, sends the reply.
            20 -> {
                desabilitarComponentes(Componente.BARRA_PROGRRESSO)
                habilitarComponentes(Componente.SIMNAO)
                sitefSimNaoLayoutBinding.sitefSimNaoTextId.text = clisitef.buffer
            }
            21 -> {
                desabilitarComponentes(Componente.BARRA_PROGRRESSO)
                criarListaOpcoes()
            }
            22 -> {
                desabilitarComponentes(Componente.BARRA_PROGRRESSO)
                habilitarComponentes(Componente.TEXT)
                sitefTextLayoutBinding.sitefTextId.text = clisitef.buffer
            }
            // The general cancel button is shown here and hidden again whenever the progress bar
            // is hidden.
            23 -> {
                binding.sitefBtnCancelarId.visibility = View.VISIBLE
                clisitef.continueTransaction("")
            }
            // For input prompts the buffer holds the title. mudarTipoInput attaches the mask or
            // filters that fit fieldId, and the field is cleared before it is shown so that a
            // reply from the previous prompt is not sent again.
            29, 30, 31, 34, 41 -> {
                desabilitarComponentes(Componente.BARRA_PROGRRESSO)
                sitefInputLayoutBinding.sitefInputTituloId.text = clisitef.buffer
                mudarTipoInput(fieldId, minLength, maxLength)
                sitefInputLayoutBinding.sitefInputId.setText("")
                habilitarComponentes(Componente.INPUT)
            }

            else -> clisitef.continueTransaction("")
        }
    }

    /**
     * Used for amount-style fields. The minimum-length watcher is added first, then the decimal
     * watcher, whose upper limit is maxLength nines plus ".99": maxLength 4 gives 9999.99. The
     * length filter allows maxLength + 1 characters.
     */
    private fun setarFiltros(minLength: Int, maxLength: Int) {

        setarFiltroTamanhoMinimo(minLength)

        watchers.add(
            DecimalTextWatcher(
                sitefInputLayoutBinding.sitefInputId,
                DecimalTextWatcher.Formatador.MONETARIO,
                BigDecimal("9".padStart(maxLength, '9') + ".99")
            )
        )

        sitefInputLayoutBinding.sitefInputId.addTextChangedListener(
            watchers.last()
        )
        sitefInputLayoutBinding.sitefInputId.filters = arrayOf(InputFilter.LengthFilter(maxLength + 1))
    }

    /**
     * Enables OK only while the raw text length is at least minLength. With minLength 0, OK is
     * always enabled.
     */
    private fun setarFiltroTamanhoMinimo(minLength: Int) {
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                print("qualquer coisa aqui pela mor")
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                print("qualquer coisa aqui pela mor")
            }

            override fun afterTextChanged(editable: Editable) {
                sitefInputLayoutBinding.sitefInputBtnOkId.isEnabled = editable.length >= minLength
            }
        }

        sitefInputLayoutBinding.sitefInputId.addTextChangedListener(watcher)

        watchers.add(watcher)
    }

    /**
     * Field ids not listed here attach no watcher and leave inputType as the previous prompt set
     * it.
     */
    private fun mudarTipoInput(fieldId: Int, minLength: Int, maxLength: Int) {
        when (fieldId) {
            -1 -> {
                setarFiltros(minLength, maxLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            504 -> {
                setarFiltros(minLength, maxLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            130 -> {
                setarFiltros(minLength, maxLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            515 -> {
                setarMascara("[00]\\/[00]\\/[0000]", minLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            505, 511, 516, 1190 -> {
                // Builds a mask with one digit slot per allowed character: maxLength 6 gives
                // "[000000]". For field 500 the keyboard is also the numeric password variant, so
                // the digits are hidden.
                setarMascara("[0".padEnd(maxLength + 1, '0') + "]", minLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            500 -> {
                setarMascara("[0".padEnd(maxLength + 1, '0') + "]", minLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            }

            601 -> {
                setarFiltros(minLength, maxLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            140 -> {
                setarMascara("[00]\\/[00]\\/[0000]", minLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            513 -> {
                setarMascara("[00]\\/[00]", minLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            506 -> {
                setarMascara("[00]\\/[00]\\/[0000]", minLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            CAMPO_NUMERO_CARTAO -> {
                setarMascara("[0000] [0000] [0000] [0000]", minLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            514 -> {
                // This field uses a fixed minimum of 3 digits for the OK button, whatever
                // minLength the library sent.
                setarMascara("[00000]", 3)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }

            146, 149 -> {
                setarFiltros(minLength, maxLength)
                sitefInputLayoutBinding.sitefInputId.inputType = InputType.TYPE_CLASS_PHONE
            }


        }
    }

    /**
     * Attaches an input-mask listener that formats the text as it is typed and enables OK when the
     * unmasked value has at least minLength characters. For example, with mask "[00]\/[00]" and
     * minLength 4, "12/0" keeps OK disabled and "12/05" enables it.
     */
    private fun setarMascara(mask:String, minLength: Int) {
        val listener = MaskedTextChangedListener(
            mask,
            sitefInputLayoutBinding.sitefInputId,
            object : MaskedTextChangedListener.ValueListener {
                override fun onTextChanged(
                    maskFilled: Boolean,
                    extractedValue: String,
                    formattedValue: String
                ) {
                    sitefInputLayoutBinding.sitefInputBtnOkId.isEnabled = extractedValue.length >= minLength
                }
            }
        )
        sitefInputLayoutBinding.sitefInputId.addTextChangedListener(
            listener
        )

        // The listener is also set as the focus listener. It is stored in watchers so it is
        // removed with the rest when the input panel closes.
        sitefInputLayoutBinding.sitefInputId.onFocusChangeListener = listener
        //isso aqui é uma gambiarra para pegar o texto da mascara
        sitefInputLayoutBinding.sitefInputId.hint = listener.placeholder()
        watchers.add(listener)
    }

    /**
     * Result code 0 with stage 1 finishes the library transaction and prints the first copy.
     * Result code 0 with stage 2 ends the activity or asks about the second copy. Any non-zero
     * code shows its toast, if listed, and then ends with that code.
     */
    override fun onTransactionResult(currentStage: Int, resultCode: Int) {
        when (resultCode) {
            0 -> {
                when (currentStage) {
                    1 -> {
                        // Finishing is called with 1 and the same cupomFiscal, date and time used
                        // to start the transaction.
                        clisitef.finishTransaction(1, cupomFiscal, dataAtual, horaAtual, "")
                        transacaoSitef = transacaoSitef.copy(
                            statusTransacao = "S",
                            mensagem = "{}"
                        )

                        if (testeComunicacao) {
                            imprimiuSegundaVia = true
                            imprimiuPrimeiraVia = true
                        } else if (!imprimiuPrimeiraVia) {
                            if (transacaoSitef.cupomEstabelecimento.isBlank()) {
                                imprimiuPrimeiraVia = imprimirVia(transacaoSitef.cupomCliente)
                                imprimiuSegundaVia = true
                            } else {
                                imprimiuPrimeiraVia = imprimirVia(transacaoSitef.cupomEstabelecimento)
                            }
                        }
                    }
                    2 -> {
                        transacaoSitef = transacaoSitef.copy(
                            mensagem = "Transação Aprovada"
                        )

                        // Finishes with resultCode, which is 0 in this branch.
                        if (imprimiuSegundaVia) {
                            finalizarActivity(resultCode)
                        } else {
                            desabilitarComponentes(Componente.BARRA_PROGRRESSO)
                            habilitarComponentes(Componente.SIMNAO)
                            sitefSimNaoLayoutBinding.sitefSimNaoTextId.text =
                                "Deseja imprimir a segunda via?"
                        }
                    }

                }
            }
            -100 -> this@SitefActivity.criarDialog("Erro -100: Erro interno do módulo")

            -50 -> this@SitefActivity.criarDialog("Erro -50: Transação não segura")

            -43 -> this@SitefActivity.criarDialog("Erro -43:  Falha no pinpad")

            -40 -> this@SitefActivity.criarDialog("Erro -40: Transação negada pelo Sitef")

            -9 -> this@SitefActivity.criarDialog("Erro -9: A automação chamou a rotina ContinuaFuncaoSiTefInterativo sem antes iniciar uma função iterativa")

            -6 -> this@SitefActivity.criarDialog("Erro -6: Operação Cancelada pelo Usuário")

            -5 -> this@SitefActivity.criarDialog("Erro -5: Sem Comunicação com SiTef")

            -4 -> this@SitefActivity.criarDialog("Erro -4: Falta de memória para rodar a função")

            -3 -> this@SitefActivity.criarDialog("Erro -3: Fornecida uma modalidade inválida")

            -2 -> this@SitefActivity.criarDialog("Erro -2: Operação Cancelada pelo Operador")

            -1 -> this@SitefActivity.criarDialog("Erro -1: Módulo Não Inicializado")

        }
        // Codes without a toast, such as -7, still end the activity here with that code.
        if (resultCode != 0) {
            finalizarActivity(resultCode)
        }
    }

    /**
     * Writes the transaction and the library code into the activity's own starting intent and
     * returns it with RESULT_OK whatever the code is. The caller reads EXTRA_TRANSACAO_RESULT_CODE
     * to tell success from failure.
     */
    private fun finalizarActivity(resultCode: Int) {
        intent.putExtra(Constantes.EXTRA_TRANSACAO, transacaoSitef)
        intent.putExtra(Constantes.EXTRA_TRANSACAO_RESULT_CODE, resultCode)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Splits the receipt into lines and passes them to the printer under the "text" key. Any
     * Throwable is sent to Repository.postLogs.
     */
    private fun imprimirVia(via: String): Boolean {
        val params = mutableMapOf<String, Any>()
        return try {
            params["text"] = via.split("\n")
            val printer = Printer(this)
            printer.printerInternalImpStart()
            printer.imprimeBmpFromText(params)
            true
        } catch (e: Throwable) {
            Repository.postLogs(e.toString(), {}, {})
            true
        }
    }

    /**
     * Drops the last character, then splits "key:value" pairs on ";": "1:Crédito;2:Débito;" gives
     * {1="Crédito", 2="Débito"}. A duplicate key keeps the last value. A non-numeric key throws
     * NumberFormatException, and an empty string makes take throw because its count would be -1.
     */
    private fun converterMap(mensagensSitef: String): Map<Int, String> {
        return mensagensSitef.take(mensagensSitef.length - 1).split(";").associate {
            it.substringBefore(":").toInt() to it.substringAfter(":")
        }
    }

    private fun habilitarComponentes(componente: Componente) {
        when (componente) {
            Componente.BARRA_PROGRRESSO -> {
                binding.progressBarSitefId.visibility = View.VISIBLE
                binding.progressBarSitefTextId.visibility = View.VISIBLE
            }
            Componente.INPUT -> {
                sitefInputLayoutBinding.sitefInputTituloId.visibility = View.VISIBLE
                sitefInputLayoutBinding.sitefInputId.visibility = View.VISIBLE
                sitefInputLayoutBinding.sitefInputId.requestFocus()
                mostrarTeclado(true)
                sitefInputLayoutBinding.sitefInputBtnOkId.visibility = View.VISIBLE
                sitefInputLayoutBinding.sitefInputBtnCancelarId.visibility = View.VISIBLE
            }
            Componente.TEXT -> {
                sitefTextLayoutBinding.sitefTextTituloId.visibility = View.VISIBLE
                sitefTextLayoutBinding.sitefTextId.visibility = View.VISIBLE
                sitefTextLayoutBinding.sitefTextBtnOkId.visibility = View.VISIBLE
            }
            Componente.SIMNAO -> {
                sitefSimNaoLayoutBinding.sitefSimNaoTextTituloId.visibility = View.VISIBLE
                sitefSimNaoLayoutBinding.sitefSimNaoTextId.visibility = View.VISIBLE
                sitefSimNaoLayoutBinding.sitefSimNaoTextBtnOkId.visibility = View.VISIBLE
                sitefSimNaoLayoutBinding.sitefSimNaoTextBtnCancelarId.visibility = View.VISIBLE
            }
            Componente.LISTA -> {
                sitefListLayoutBinding.sitefListId.visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * Hiding the progress bar also hides the general cancel button. Hiding the input panel also
     * closes the keyboard and removes every watcher and length filter from the field.
     */
    private fun desabilitarComponentes(componente: Componente) {
        when (componente) {
            Componente.BARRA_PROGRRESSO -> {
                binding.progressBarSitefId.visibility = View.GONE
                binding.progressBarSitefTextId.visibility = View.GONE
                binding.sitefBtnCancelarId.visibility = View.GONE
            }
            Componente.INPUT -> {
                sitefInputLayoutBinding.sitefInputTituloId.visibility = View.GONE
                sitefInputLayoutBinding.sitefInputId.visibility = View.GONE
                sitefInputLayoutBinding.sitefInputBtnOkId.visibility = View.GONE
                sitefInputLayoutBinding.sitefInputBtnCancelarId.visibility = View.GONE
                mostrarTeclado(false)
                removerListeners()
                removerFiltros()
            }
            Componente.TEXT -> {
                sitefTextLayoutBinding.sitefTextTituloId.visibility = View.GONE
                sitefTextLayoutBinding.sitefTextId.visibility = View.GONE
                sitefTextLayoutBinding.sitefTextBtnOkId.visibility = View.GONE
            }
            Componente.SIMNAO -> {
                sitefSimNaoLayoutBinding.sitefSimNaoTextTituloId.visibility = View.GONE
                sitefSimNaoLayoutBinding.sitefSimNaoTextId.visibility = View.GONE
                sitefSimNaoLayoutBinding.sitefSimNaoTextBtnOkId.visibility = View.GONE
                sitefSimNaoLayoutBinding.sitefSimNaoTextBtnCancelarId.visibility = View.GONE
            }
            Componente.LISTA -> {
                sitefListLayoutBinding.sitefListId.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    private fun removerFiltros() {
        sitefInputLayoutBinding.sitefInputId.filters = arrayOf()
    }

    private fun removerListeners() {
        watchers.forEach {
            sitefInputLayoutBinding.sitefInputId.removeTextChangedListener(it)
        }
        // Empties the list after detaching its entries, so the next prompt adds its watchers to an
        // empty list.
        watchers.removeAll(watchers)
    }

    private fun mostrarTeclado(mostrar: Boolean) {
        // The safe cast and the ?. calls skip showing or hiding the keyboard when no
        // InputMethodManager is returned.
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        if (mostrar){
            inputMethodManager?.showSoftInput(sitefInputLayoutBinding.sitefInputId, InputMethodManager.SHOW_IMPLICIT)
        }
        else if(!mostrar){
            inputMethodManager?.hideSoftInputFromWindow(sitefInputLayoutBinding.sitefInputId.windowToken, 0)
        }

    }

    private fun criarListaOpcoes() {
        // The title is the text after the first "-": "1-Selecione" gives "Selecione". With no "-",
        // the whole header is used.
        title = cabecalhoSelecao.substringAfter("-")
        val layoutManager = LinearLayoutManager(this@SitefActivity)
        // The options come from the current buffer, parsed by converterMap. The adapter calls
        // itemCallBack when an item is chosen.
        val sitefAdapter = SitefAdapter(converterMap(clisitef.buffer), { itemCallBack(it) })
        sitefListLayoutBinding.sitefListId.apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = sitefAdapter
        }
        habilitarComponentes(Componente.LISTA)
    }

    /**
     * Sends the value it receives to the library as text, then replaces the list with the progress
     * bar.
     */
    fun itemCallBack(posicao: Int) {
        habilitarComponentes(Componente.BARRA_PROGRRESSO)
        clisitef.continueTransaction(posicao.toString())
        desabilitarComponentes(Componente.LISTA)
    }

    private fun getSenhaDia(): Int {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.time = Date()
        return calendar[Calendar.YEAR] - (calendar[Calendar.MONTH] + 1) - calendar[Calendar.DATE] - calendar[Calendar.HOUR_OF_DAY]
    }

}
