/*
 * Six named SiTef operations, declared as constants with no behavior of their own.
 */
package com.cylenor.fennetra

enum class SitefFunctions {
    OPCAO_SITEF,
    RESUMIR_VENDA_SITEF,
    CANCELAR_VENDA_SITEF,
    SEGUNDA_VIA_SITEF,
    FINALIZAR_VENDA_SITEF,
    ENVIAR_VALOR_INPUT
}
