/*
 * Groups the numeric and single-letter codes for card brand, payment form, processor,
 * surcharge/discount type and transaction status. The @IntDef/@StringDef annotations have SOURCE
 * retention, so only lint checks them and nothing does at runtime. Values overlap between groups
 * (DEBITO and MASTERCARD are both 1), so a raw value is meaningful only alongside its group.
 */
package com.cylenor.fennetra

import androidx.annotation.IntDef
import androidx.annotation.StringDef

object CTransacao{

    @IntDef(MASTERCARD, VISA, AMERICAN_EXPRESS, MAESTRO)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Bandeira

    const val MASTERCARD = 1
    const val VISA = 2
    const val AMERICAN_EXPRESS = 3
    const val MAESTRO = 4


    /**
     * Payment-form codes skip 4 and 5, which are the ACRESCIMO and DESCONTO values below.
     */
    @IntDef(DEBITO, CREDITO, DINHEIRO, NOTA, TRANSFERENCIA, CASHBACK)
    @Retention(AnnotationRetention.SOURCE)
    annotation class FormaPagamento

    const val DEBITO = 1
    const val CREDITO = 2
    const val DINHEIRO = 3
    const val NOTA = 6
    const val TRANSFERENCIA = 7
    const val CASHBACK = 8


    /**
     * The processor codes have no annotation, so nothing restricts them to this set. They skip 4
     * and 6.
     */
    const val EMPTY = 0
    const val GESTORA_CIELO = 1
    const val GESTORA_STONE = 2
    const val GESTORA_GETNET = 3
    const val GESTORA_SITEF = 5
    const val GESTORA_SAFRA_PAY = 7
    const val GESTORA_PAG_SEGURO = 8
    const val GESTORA_REDE = 9

    @IntDef(ACRESCIMO, DESCONTO)
    @Retention(AnnotationRetention.SOURCE)
    annotation class TipoTransacaoDesconto

    const val ACRESCIMO = 4
    const val DESCONTO = 5

    @StringDef(STATUS_PENDENTE, STATUS_ABERTO, STATUS_SUCESSO, STATUS_FALHA, STATUS_RESERVADO, STATUS_CONCLUIDO, STATUS_FINALIZADO)
    @Retention(AnnotationRetention.SOURCE)
    annotation class StatusTransacao

    @StringDef(TIPO_CREDITO, TIPO_DEBITO, TIPO_TODOS)
    @Retention(AnnotationRetention.SOURCE)
    annotation class StatusVenda

    /**
     * Reuses two of the StatusTransacao letters for processor responses.
     */
    @StringDef(STATUS_SUCESSO, STATUS_FALHA)
    @Retention(AnnotationRetention.SOURCE)
    annotation class StatusRespostaOperadora

    /**
     * TIPO_CREDITO and STATUS_CONCLUIDO are both "C", so a bare string cannot tell a sale type
     * from a status.
     */
    const val TIPO_CREDITO = "C"
    const val TIPO_DEBITO = "D"
    const val TIPO_TODOS = "T"
    const val STATUS_PENDENTE = "P"
    const val STATUS_ABERTO = "A"
    const val STATUS_SUCESSO = "S"
    const val STATUS_FALHA = "F"
    const val STATUS_RESERVADO = "R"
    const val STATUS_CONCLUIDO = "C"
    const val STATUS_FINALIZADO = "X"

}
