/*
 * Holds one card payment transaction as a serializable data class, with Gson field names and two
 * conversions to and from a plain map. toJson writes most fields into a mutable map under short
 * keys. fromJson reads a subset of those keys back and returns a copy of the receiver with only
 * that subset replaced. Every field has a default, so an instance can be built empty and filled in
 * later.
 */
package com.cylenor.fennetra

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Gson reads an annotated field from its upper-case key or from the alternate, and writes it under
 * the upper-case key. Unannotated fields use the property name. The dataTransacao default formats
 * the current time with the "dd/MM/yyyy HH:mm:ss" pattern, in the default locale and time zone,
 * each time an instance is built without that argument.
 */
data class Transacao(
    val idVenda: Long = 0L,
    @SerializedName(value = "VMC_VL_TRANSACAO", alternate = ["vlTransacao"])
    var valorTransacao: BigDecimal = BigDecimal.ZERO,
    var qtParcelas: Int = 1,
    @SerializedName(value = "VMC_CD_TIPO_TRANSACAO", alternate = ["cdTipoTransacao"])
    var tipoTransacao: Int = 0,
    var codigoBandeira: Int = 0,
    @SerializedName(value = "VMC_TX_BANDEIRA", alternate = ["cdBandeira"])
    var descricaoBandeira: String = "",
    var statusTransacao: String = "P",
    var cupomCliente: String = "cupom cliente",
    var cupomReduzido: String = "cupom reduzido",
    var cupomEstabelecimento: String = "cupom estabelecimento",
    var dataTransacao: String = SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date()),
    var statusOperadora: String = "S",
    var mensagem: String = "mensagem",
    var cartao: String = "x",
    @SerializedName(value = "VMC_CD_NSU", alternate = ["txNsu"])
    var nsu: String = "nsu",
    @SerializedName(value = "VMC_CD_NSU_SITEF", alternate = ["cdNsuSitef"])
    var nsuSitef: String = "",
    @SerializedName(value = "VMC_CD_NSU_AUTORIZADORA", alternate = ["txNsuAutorizadora"])
    var nsuAutorizadora: String = "nsu autorizadora",
    var retornoOperadora: String = "pagou",
    var codigoFormaPagamento: String = "",
    var codigoTipoPagamento: String = "",
    var executadaPorLio: Boolean = false,
    var cdGestora: Int = 0,
    var prazo: String = "",
    var percDescAcresc: BigDecimal = BigDecimal.ZERO,
    var idTransacao: Long = 0L,
    var funcionarioAutorizou: Boolean = false,
    var isCarteiraDigital:Boolean = false,
    var codAdm: String? = null
): Serializable {

    // Reads the same keys that toJson writes. Because it is an instance method, any field it does
    // not read, such as the coupons, the NSUs or descricaoBandeira, keeps the receiver's value.
    fun fromJson(json: Map<String,Any?>): Transacao
    {
        // Each cast throws if its key is missing or the number arrived as another type, such as
        // Long or Double; the two ids take an Int or a Long, as toJson writes them as Long.
        val idTransacao = (json["idTransacao"] as Number).toLong()
        val idVendaMobile = (json["idVendaMobile"] as Number).toLong()
        val qtParcelas = json["numParcelas"] as Int
        val tipoTransacao = json["cdTipoTransacao"] as Int
        // toString on a missing or null value gives the text "null" rather than throwing, and the
        // same holds for the date, statusOperadora and prazo.
        val status = json["flStatus"].toString()
        val codigoBandeira = json["cdBandeira"] as Int
        val dataTransacao = json["dateTimeTransacao"].toString()
        val statusOperadora = json["statusOperadora"].toString()
        val prazo = json["prazo"].toString()
        // A whole amount that arrives as an Int or a Long fails this cast, even though toJson
        // always writes a Double here.
        val vlTransacao = json["vlTransacao"] as Double
        // valueOf takes the double's shortest decimal form, so 0.1 becomes 0.1, not the exact
        // binary value 0.1000000000000000055511151231257827...
        val valor = BigDecimal.valueOf(vlTransacao)
        val cdGestora = json["cdGestora"] as Int


        // copy leaves the receiver unchanged and returns a new instance.
        return this.copy(
            idVenda = idVendaMobile,
            valorTransacao = valor,
            qtParcelas = qtParcelas,
            tipoTransacao = tipoTransacao,
            codigoBandeira = codigoBandeira,
            statusTransacao = status,
            dataTransacao = dataTransacao,
            statusOperadora = statusOperadora,
            cdGestora = cdGestora,
            prazo = prazo,
            idTransacao = idTransacao
        )
    }

    // The amount goes out as a Double, so a BigDecimal with more precision than a double can hold
    // is rounded. executadaPorLio is written under the key "foiPagoLio".
    fun toJson(): MutableMap<String, Any?> {
        return mutableMapOf(
            "idTransacao" to idTransacao,
            "idVendaMobile" to idVenda,
            "vlTransacao" to valorTransacao.toDouble(),
            "numParcelas" to qtParcelas,
            "cdTipoTransacao" to tipoTransacao,
            "flStatus" to statusTransacao,
            "cdBandeira" to codigoBandeira,
            "txBandeira" to descricaoBandeira,
            "txCupomCliente" to cupomCliente,
            "txCupomReduzido" to cupomReduzido,
            "txCupomEstabelecimento" to cupomEstabelecimento,
            "txRetornoOperadora" to retornoOperadora,
            "dateTimeTransacao" to dataTransacao,
            "statusOperadora" to statusOperadora,
            "txMensagem" to mensagem,
            "txCartao" to cartao,
            "txNsu" to nsu,
            "cdNsuSitef" to nsuSitef,
            "txNsuAutorizadora" to nsuAutorizadora,
            "foiPagoLio" to executadaPorLio,
            "cdGestora" to cdGestora,
            "codAdm" to codAdm
        )
    }
}
