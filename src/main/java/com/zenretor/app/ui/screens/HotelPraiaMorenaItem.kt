/*
 * Renders a fixed hotel offer as a ReservaCard in a lazy list item and reports the hotel through
 * the constructor callback.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HotelPraiaMorenaItem(
    private val onNewReservation: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // The trailing lambda passes the card's full title as the key.
        ReservaCard(
            "Hotel Praia Morena",
            "Frente ao Mar · Vista Panorâmica · Restaurante",
            "Benguela, Baía Azul",
            "42.000 Kz / noite",
            "Reservar Quarto",
            "Recomendado"
        ) { onNewReservation("Hotel Praia Morena") }
    }

}
