/*
 * Renders a fixed excursion offer as a ReservaCard in a lazy list item and reports it through the
 * constructor callback.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class KalandulaExcursaoItem(
    private val onNewReservation: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The callback receives the short key "Kalandula", not the card's full title.
        ReservaCard(
            "Excursão Quedas de Kalandula",
            "Transporte Ida e Volta + Almoço Típico + Guia Turístico",
            "Malanje · Partida: 05:00",
            "35.000 Kz / pessoa",
            "Participar na Excursão",
            "Próximo Sábado"
        ) { onNewReservation("Kalandula") }
    }

}
