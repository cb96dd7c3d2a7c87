/*
 * Draws the home screen's two action buttons inside a lazy list item. One asks the caller to
 * switch to the search tab; the other passes the current origin and destination cities to the
 * caller's submit callback. The cities live in MutableState owned by the caller and are read only
 * inside the click lambda, so editing them does not recompose this row.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenretor.app.theme.YetuDarkBorder
import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange
import com.zenretor.app.ui.components.ScreenTab

/* Fila de acciones de HomeScreen: Buscar abre la pestaña de búsqueda y
   Ofrecer paquete envía la ciudad de origen y la de destino actuales. */
@Composable
internal fun LazyItemScope.HomeActionRow(
    onNavigateToTab: (ScreenTab) -> Unit,
    onSearchSubmit: (String, String) -> Unit,
    originCity: MutableState<String>,
    destCity: MutableState<String>,
) {
    // Weights 0.9 and 1.3 share the width left after the 10dp gap. In a 330dp row, 320dp remains,
    // so Buscar gets about 131dp and Ofrecer paquete about 189dp.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buscar: botón oscuro con borde, navega a la pestaña de búsqueda.
        val onSearch = remember(onNavigateToTab) { { onNavigateToTab(ScreenTab.SEARCH) } }
        // onSearch is remembered against onNavigateToTab, so the button keeps the same click
        // lambda across recompositions until that callback changes.
        Button(
            onClick = onSearch,
            modifier = Modifier
                .weight(0.9f)
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = YetuDarkCard,
            ),
            border = ButtonDefaults.outlinedButtonBorder.copy(
                brush = SolidColor(YetuDarkBorder),
            ),
        ) {
            // Button content lays out in a row, so the icon sits before the label, which adds 6dp
            // of start padding.
            MaterialSymbolText(
                text = HomeSearch,
                size = 18.sp,
                color = Color.White,
            )
            // Both labels are 10.5sp and white; this one is Medium, where the orange button's
            // label is SemiBold.
            Text(
                text = "Buscar",
                color = Color.White,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 6.dp),
            )
        }

        // Ofrecer paquete: botón naranja con resplandor, envía origen y destino.
        val onSubmit = remember(onSearchSubmit) { { onSearchSubmit(originCity.value, destCity.value) } }
        // onSubmit holds the two MutableState objects, not their values, so a click sends the
        // cities as they are at that moment. The shadow uses the button's 12dp corner shape so the
        // orange glow follows its rounded edges.
        Button(
            onClick = onSubmit,
            modifier = Modifier
                .weight(1.3f)
                .height(48.dp)
                .shadow(
                    elevation = 10.dp,
                    shape = RoundedCornerShape(12.dp),
                    ambientColor = YetuOrange,
                    spotColor = YetuOrange,
                ),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = YetuOrange,
            ),
        ) {
            // MaterialSymbolText draws the constant as plain Text, so the symbol scales with the
            // 18sp size like any font glyph.
            MaterialSymbolText(
                text = HomePackagePlus,
                size = 18.sp,
                color = Color.White,
            )
            // With about 189dp of width from its 1.3 weight, this button holds the longer two-word
            // label.
            Text(
                text = "Ofrecer paquete",
                color = Color.White,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}
