/*
 * Five Componente constants; reordering them changes each one's ordinal value.
 */
package com.cylenor.fennetra

enum class Componente {

    BARRA_PROGRRESSO,
    TEXT,
    SIMNAO,
    INPUT,
    LISTA
}
