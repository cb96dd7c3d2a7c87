/*
 * Lists the app's tabs in display order, each with the label the user sees.
 */
package com.zenretor.app.ui.components

enum class ScreenTab(val label: String) {
    HOME("Início"),
    TICKETS("Bilhetes"),
    SEARCH("Pesquisar"),
    ORDERS("Encomendas"),
    RESERVAS("Reservas"),
    TRACKING("Rastreio")
}
