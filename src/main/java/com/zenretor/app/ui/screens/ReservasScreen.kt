/*
 * Renders a reservations screen where one piece of state, the chosen category index, decides which
 * button is highlighted, which search hint appears and which pair of fixed offer cards the list
 * shows. Everything scrolls in one LazyColumn: a heading, the category row with a "Nova Reserva"
 * button, a search field, the cards for the chosen category and a bottom spacer. Choices leave the
 * screen only through onNewReservation, which receives either the category name or the title of a
 * tapped card. ReservaCard draws each offer and passes its button tap back to the caller
 * unchanged.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretor.app.theme.TextMuted
import com.zenretor.app.theme.TextSubtle
import com.zenretor.app.theme.TextWhite
import com.zenretor.app.theme.YetuDarkBg
import com.zenretor.app.theme.YetuDarkBorder
import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange

/** Reservas — categorías, búsqueda y tarjetas de reserva según la categoría elegida. */
@Composable
fun ReservasScreen(onNewReservation: (String) -> Unit = {}) {
    // This is an index into categories. It is only ever assigned from forEachIndexed below, so it
    // stays within 0..2 and categories[selectedCategory] cannot go out of bounds. It is held with
    // remember, so it survives recomposition but resets to 0 (Autocarros) when the screen leaves
    // composition.
    var selectedCategory by remember { mutableIntStateOf(0) }
    // Holds the search field's text and is updated on every keystroke through onValueChange. It
    // starts empty, so the placeholder shows at first.
    var searchFilter by remember { mutableStateOf("") }
    var provinceFilter by remember { mutableStateOf("Todas as Províncias") }
    // Order matters here. Positions 0, 1 and 2 must line up with the placeholder branches and the
    // card branches of the two when blocks further down. Reordering or inserting a category means
    // updating both of them.
    val categories = listOf("Autocarros", "Hotéis", "Excursões")

    // The 16dp spacedBy gap is added between every item block below, including the trailing
    // spacer.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(YetuDarkBg)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text(
                "Reservas",
                color = TextWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 16.dp)
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button gets weight 1f, so the three categories split the row width
                    // equally whatever their label length. The selected index is painted orange
                    // and the others use the card colour.
                    categories.forEachIndexed { index, category ->
                        Button(
                            onClick = { selectedCategory = index },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedCategory == index) YetuOrange else YetuDarkCard
                            )
                        ) {
                            Text(category, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // Passes the category label, not the index, so with Hotéis selected the callback
                // receives "Hotéis".
                Button(
                    onClick = { onNewReservation(categories[selectedCategory]) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = YetuOrange)
                ) {
                    Text("Nova Reserva", fontWeight = FontWeight.SemiBold)
                }
            }
        }
        item {
            // The placeholder is chosen from selectedCategory, so switching category changes the
            // hint only while the field is empty. Any typed text stays as it is.
            OutlinedTextField(
                value = searchFilter,
                onValueChange = { searchFilter = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = {
                    Text(
                        when (selectedCategory) {
                            0 -> "Pesquisar rotas"
                            1 -> "Pesquisar hotéis"
                            else -> "Pesquisar excursões"
                        },
                        color = TextSubtle
                    )
                }
            )
        }

        // The branches emit their items inside the LazyColumn scope, so the list content swaps
        // when the category changes. An index outside 0..2 would match no branch and show no
        // cards, since there is no else.
        when (selectedCategory) {
            0 -> {
                item {
                    // Card callbacks pass the route or venue title rather than the category. The
                    // same onNewReservation therefore receives two kinds of string, depending on
                    // which button was pressed.
                    ReservaCard(
                        title = "Luanda → Benguela",
                        subtitle = "Autocarro executivo",
                        location = "Terminal Central",
                        price = "15.000 Kz",
                        actionLabel = "Reservar",
                        badge = "Diário",
                        onClick = { onNewReservation("Luanda → Benguela") }
                    )
                }
                item {
                    ReservaCard(
                        title = "Luanda → Huambo",
                        subtitle = "Autocarro standard",
                        location = "Terminal Central",
                        price = "12.000 Kz",
                        actionLabel = "Reservar",
                        badge = "Popular",
                        onClick = { onNewReservation("Luanda → Huambo") }
                    )
                }
            }
            1 -> {
                item {
                    ReservaCard(
                        title = "Hotel Central",
                        subtitle = "Quarto duplo com pequeno-almoço",
                        location = "Luanda",
                        price = "45.000 Kz",
                        actionLabel = "Reservar",
                        badge = "4★",
                        onClick = { onNewReservation("Hotel Central") }
                    )
                }
                item {
                    ReservaCard(
                        title = "Hotel Baía",
                        subtitle = "Quarto individual",
                        location = "Benguela",
                        price = "30.000 Kz",
                        actionLabel = "Reservar",
                        badge = "3★",
                        onClick = { onNewReservation("Hotel Baía") }
                    )
                }
            }
            2 -> {
                item {
                    ReservaCard(
                        title = "Excursão às Quedas",
                        subtitle = "Dia inteiro com guia",
                        location = "Malanje",
                        price = "25.000 Kz",
                        actionLabel = "Reservar",
                        badge = "1 dia",
                        onClick = { onNewReservation("Excursão às Quedas") }
                    )
                }
                item {
                    ReservaCard(
                        title = "Excursão ao Miradouro",
                        subtitle = "Meio dia com transporte",
                        location = "Luanda",
                        price = "10.000 Kz",
                        actionLabel = "Reservar",
                        badge = "½ dia",
                        onClick = { onNewReservation("Excursão ao Miradouro") }
                    )
                }
            }
        }

        // Together with the 16dp item spacing, this leaves 16 + 24 = 40dp below the last card, so
        // it does not sit flush with the bottom edge.
        item { Spacer(modifier = Modifier.height(24.dp)) }
    }
}

/**
 * Stateless: every text is shown as given, and onClick is forwarded directly to the action button,
 * so the caller owns what a tap means. Price is a preformatted string; no arithmetic or currency
 * formatting happens here.
 */
@Composable
internal fun ReservaCard(
    title: String,
    subtitle: String,
    location: String,
    price: String,
    actionLabel: String,
    badge: String,
    onClick: () -> Unit
) {
    // The border reuses the default outlined-card border width but replaces its brush with a solid
    // YetuDarkBorder colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = YetuDarkCard),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(YetuDarkBorder))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title take whatever space the badge leaves, so a long title
                // wraps instead of pushing the badge off the card.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = TextWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The badge fill is the accent colour at 15% alpha behind full-strength accent
                // text. It is clipped first so the background follows the rounded shape.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(YetuOrange.copy(alpha = 0.15f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(badge, color = YetuOrange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text(subtitle, color = TextMuted, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // contentDescription is null because the location text next to the icon carries
                // the meaning, so the icon is decorative.
                Icon(Icons.Filled.Place, contentDescription = null, modifier = Modifier.size(14.dp), tint = YetuOrange)
                Text(location, color = TextSubtle, fontSize = 12.5.sp)
            }
            Divider(thickness = 0.8.dp, color = YetuDarkBorder)
            // SpaceBetween puts the price column at the start of the row and the action button at
            // the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("Valor Estimado", color = TextSubtle, fontSize = 11.sp)
                    Text(price, color = YetuOrange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = onClick,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = YetuOrange),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    Text(actionLabel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
