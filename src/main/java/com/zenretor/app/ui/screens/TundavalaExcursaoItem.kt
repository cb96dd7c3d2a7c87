/*
 * Renders a fixed excursion offer as a ReservaCard in a lazy list item and reports it through the
 * constructor callback.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TundavalaExcursaoItem(
    private val onNewReservation: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The callback receives the short key "Tundavala", not the card's full title.
        ReservaCard(
            "Fenda da Tundavala & Serra da Leba",
            "Passeio Ecológico · Miradouro Natural · Transporte VIP",
            "Huíla (Lubango)",
            "45.000 Kz / pessoa",
            "Participar na Excursão",
            "Vagas Limitadas"
        ) { onNewReservation("Tundavala") }
    }

}
