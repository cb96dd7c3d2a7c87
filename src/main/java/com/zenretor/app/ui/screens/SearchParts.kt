/*
 * Provides the stateless pieces of the search screen: a title header, the form card, one card per
 * route result, an empty placeholder and a footer. The form keeps no state of its own. Each field
 * shows the value passed in and reports edits through its callback, so the caller owns the text
 * and decides what onSearch does with it. Route cards read RouteItem fields directly, with
 * fallbacks only for arrival and duration.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretor.app.data.model.RouteItem
import com.zenretor.app.theme.TextMuted
import com.zenretor.app.theme.TextSubtle
import com.zenretor.app.theme.TextWhite
import com.zenretor.app.theme.YetuDarkBorder
import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange

@Composable
fun SearchNavbar() {
    // Only top padding is applied, so horizontal spacing depends on the layout the caller puts
    // this in.
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Text("Pesquisar Viagens", color = TextWhite, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text("Encontra a tua rota entre províncias", color = TextMuted, fontSize = 13.sp)
    }
}

@Composable
fun SearchCardContent(
    origin: String,
    destination: String,
    travelDate: String,
    selectedCarrier: String,
    onOriginChange: (String) -> Unit,
    onDestChange: (String) -> Unit,
    onDateChange: (String) -> Unit,
    onCarrierChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    // Date and carrier are plain text fields like the others, so the caller gets whatever format
    // the user types.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The positional arguments are value, onValueChange and modifier; singleLine keeps each
        // entry on one line.
        OutlinedTextField(origin, onOriginChange, Modifier.fillMaxWidth(), label = { Text("Origem") }, singleLine = true)
        OutlinedTextField(destination, onDestChange, Modifier.fillMaxWidth(), label = { Text("Destino") }, singleLine = true)
        OutlinedTextField(travelDate, onDateChange, Modifier.fillMaxWidth(), label = { Text("Data da Viagem") }, singleLine = true)
        OutlinedTextField(selectedCarrier, onCarrierChange, Modifier.fillMaxWidth(), label = { Text("Transportadora") }, singleLine = true)
        // The button doesn't read the fields; onSearch has to use the caller's current values.
        Button(
            onClick = onSearch,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = YetuOrange)
        ) {
            Text("Pesquisar", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun SearchRouteCard(route: RouteItem, onBook: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = YetuDarkCard),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(YetuDarkBorder))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // SpaceBetween puts the carrier name at the left edge and the route type at the right.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(route.carrier, color = TextWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(route.type, color = YetuOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Text("${route.origin} → ${route.destination}", color = TextMuted, fontSize = 13.sp)
            // A missing arrival shows "--:--" and a missing duration shows nothing. For example,
            // time 08:00, a null arrival and duration 6h give "08:00 – --:-- · 6h".
            Text("${route.time} – ${route.arrival ?: "--:--"} · ${route.duration ?: ""}", color = TextWhite, fontSize = 13.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    // price goes straight to Text, so it must already be display text; no
                    // formatting happens here.
                    Text(route.price, color = YetuOrange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${route.seats} lugares disponíveis", color = TextSubtle, fontSize = 11.sp)
                }
                // Reservar only calls onBook, which the caller binds to this route.
                Button(onClick = onBook, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = YetuOrange)) {
                    Text("Reservar", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
fun EmptySearchState() {
    // Centers its children across the full width, with 32dp of space above and below.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The emoji is plain text at 40sp, so it is drawn from the device's emoji font.
        Text("🚌", fontSize = 40.sp)
        Text("Pesquisa uma rota", color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Center alignment matters because this long line wraps; without it the wrapped lines
        // would start at the left.
        Text("Escolhe a origem e o destino para veres as viagens disponíveis.", color = TextMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun SearchFooter() {
    // Filling the width and centering the text places the line in the middle of the screen's
    // width.
    Text(
        "Yetu Express · Viagens seguras por Angola",
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = TextSubtle,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}
