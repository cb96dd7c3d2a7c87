/*
 * Shows the user's bus tickets as a scrollable list, with a buy button, two tab chips, status
 * filter chips, a results count, ticket cards and an info note. TicketsScreen keeps three pieces
 * of screen-local state: the tab index, the filter key and the ticket whose QR dialog is open.
 * Each recomposition filters the incoming tickets by the current key before building the list.
 * Tapping a TicketCard stores that ticket, which makes QrCodeDialog appear over the list.
 * Dismissing the dialog sets the selection back to null, which removes it.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.East
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zenretor.app.data.model.Ticket
import com.zenretor.app.theme.statusBlue
import com.zenretor.app.theme.statusGreen
import com.zenretor.app.theme.statusOrange
import com.zenretor.app.theme.statusRed
import com.zenretor.app.theme.TextMuted
import com.zenretor.app.theme.TextSubtle
import com.zenretor.app.theme.TextWhite
import com.zenretor.app.theme.YetuDarkBg
import com.zenretor.app.theme.YetuDarkBorder
import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange

/**
 * Builds the screen from the caller's ticket list. Buying is left to onBuyTicketClick, so this
 * composable never changes the list itself.
 */
@Composable
fun TicketsScreen(
    tickets: List<Ticket>,
    onBuyTicketClick: () -> Unit
) {
    // Holds the index of the highlighted tab chip, 0 or 1, matching the indices in the tab pairs
    // below. It starts at 0.
    val activeTab = remember { mutableIntStateOf(0) }
    // Holds the filter key, which must be one of the keys in the chip list below. "all" is the
    // starting value and also acts as the catch-all branch of the filter.
    val activeFilter = remember { mutableStateOf("all") }
    // Null means no dialog. A non-null ticket is shown in QrCodeDialog until it is dismissed.
    val selectedQr = remember { mutableStateOf<Ticket?>(null) }

    // The list is recomputed on every recomposition, so a new tickets list or filter key applies
    // at once. Each status key does an exact, case-sensitive string match. A ticket with any other
    // status, such as "reembolsado", appears only under "all", because the else branch keeps every
    // ticket.
    val filtered = tickets.filter { t ->
        when (activeFilter.value) {
            "pendente"   -> t.status == "pendente"
            "confirmado" -> t.status == "confirmado"
            "concluido"  -> t.status == "concluido"
            "cancelado"  -> t.status == "cancelado"
            else -> true
        }
    }

    // The Box lets the dialog call at its end sit beside the LazyColumn rather than inside one of
    // the list items.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // spacedBy(14.dp) puts the same gap between every item, including the header, the chips,
        // each ticket card and the info note.
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(YetuDarkBg).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                Text(
                    text = "Bilhetes de Autocarro",
                    color = TextWhite,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 16.dp)
                )
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The click is handed straight to the caller's onBuyTicketClick.
                    Button(
                        onClick = onBuyTicketClick,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = YetuOrange),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Icon(Icons.Filled.AddCircle, null, tint = Color.White, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Comprar Novo Bilhete", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                        // Each pair gives a tab index and its label. Tapping a tab writes that
                        // index into activeTab, which re-highlights the chosen chip.
                        listOf(Pair(0, "Os meus bilhetes"), Pair(1, "Bagagem Lada")).forEach { (i, lbl) ->
                            val sel = activeTab.intValue == i
                            // weight(1f) on both boxes splits the row's width equally between the
                            // two tabs, after the 10dp gap.
                            Box(
                                modifier = Modifier.weight(1f).height(46.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (sel) YetuOrange else YetuDarkCard)
                                    .clickable { activeTab.intValue = i },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(lbl, color = if (sel) Color.White else TextMuted, fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                }
            }

            item {
                // horizontalScroll lets the five chips run wider than the screen instead of being
                // squeezed.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each pair maps a Portuguese label to the filter key. The keys must match the
                    // strings in the filter above, or that chip would show nothing.
                    listOf("Todos" to "all", "Pendentes" to "pendente", "Confirmados" to "confirmado", "Concluídos" to "concluido", "Cancelados" to "cancelado").forEach { (lbl, key) ->
                        val sel = activeFilter.value == key
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(if (sel) YetuOrange else YetuDarkCard)
                                .border(0.8.dp, if (sel) YetuOrange else YetuDarkBorder, RoundedCornerShape(20.dp))
                                .clickable { activeFilter.value = key }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) {
                            Text(lbl, color = if (sel) Color.White else TextMuted, fontSize = 12.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }

            item {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text("Minhas Viagens", color = TextWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The orange count badge is left out when no ticket passes the filter. The
                    // text on the right always shows the count, for example "0 resultado(s)".
                    if (filtered.isNotEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.clip(RoundedCornerShape(10.dp)).background(YetuOrange).padding(horizontal = 7.dp, vertical = 2.dp)) {
                            Text("${filtered.size}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    Text("${filtered.size} resultado(s)", color = TextMuted, fontSize = 11.sp)
                }
            }

            // When the filter leaves nothing, a single placeholder card takes the place of the
            // ticket items.
            if (filtered.isEmpty()) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = YetuDarkCard),
                        border = CardDefaults.outlinedCardBorder(true).copy(brush = SolidColor(YetuDarkBorder))
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 50.dp, horizontal = 24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text("🎫", fontSize = 44.sp)
                            Spacer(Modifier.height(14.dp))
                            Text("Ainda não tens bilhetes", color = TextWhite, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                            Spacer(Modifier.height(6.dp))
                            Text("Compra um bilhete na fila e viaja a qualquer momento", color = TextMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                        }
                    }
                }
            } else {
                // Each card's callback captures its own ticket, so a tap opens the dialog for
                // exactly that ticket.
                items(filtered) { ticket ->
                    TicketCard(ticket = ticket, onShowQr = { selectedQr.value = ticket })
                }
            }

            // The note and the 80dp spacer are always added after the tickets or the placeholder.
            // This leaves extra room at the end of the list.
            item {
                Column {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = statusBlue.copy(alpha = 0.07f)),
                        border = CardDefaults.outlinedCardBorder(false).copy(brush = SolidColor(statusBlue.copy(alpha = 0.25f)))
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                            Icon(Icons.Filled.Info, null, modifier = Modifier.size(16.dp), tint = statusBlue)
                            Spacer(Modifier.width(8.dp))
                            Text("O QR code gerado é único e intransferível. Apresenta-o ao condutor para validar o embarque.", color = TextMuted, fontSize = 11.sp, lineHeight = 16.sp)
                        }
                    }
                    Spacer(Modifier.height(80.dp))
                }
            }
        }

        // The dialog is composed only while a ticket is selected. Its onDismiss clears the
        // selection, which removes the dialog on the next recomposition.
        selectedQr.value?.let { ticket ->
            QrCodeDialog(ticket = ticket, onDismiss = { selectedQr.value = null })
        }
    }
}

/**
 * Draws one ticket with its code, a status badge, the route, the departure details, the price and
 * a QR icon. A tap anywhere on the card calls onShowQr.
 */
@Composable
fun TicketCard(
    ticket: Ticket,
    onShowQr: () -> Unit
) {
    // Maps the four known status strings to theme colours. Any other status falls back to
    // TextMuted.
    val statusColor = when (ticket.status) {
        "confirmado" -> statusGreen
        "concluido"  -> statusBlue
        "cancelado"  -> statusRed
        "pendente"   -> statusOrange
        else         -> TextMuted
    }
    // Known statuses get fixed labels with accents. Any other status shows its raw text with the
    // first character upper-cased, so "reembolsado" becomes "Reembolsado".
    val statusLabel = when (ticket.status) {
        "pendente"   -> "Pendente"
        "confirmado" -> "Confirmado"
        "concluido"  -> "Concluído"
        "cancelado"  -> "Cancelado"
        else -> ticket.status.replaceFirstChar { it.uppercase() }
    }

    // The clickable modifier covers the whole card, so the QR icon below needs no click handler of
    // its own.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onShowQr() },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = YetuDarkCard),
        border = CardDefaults.outlinedCardBorder(false).copy(brush = SolidColor(YetuDarkBorder))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(ticket.ticketCode, color = YetuOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The badge fills with the status colour at 15% alpha and draws its text in the
                // full colour, so each status gets a matching tint.
                Box(Modifier.clip(RoundedCornerShape(8.dp)).background(statusColor.copy(alpha = 0.15f)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text(statusLabel, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(14.dp))
            // SpaceBetween pushes the origin to the start, the carrier to the centre and the
            // destination to the end. The destination column is end-aligned so its text lines up
            // with the card edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    // A missing field shows "--" (a time "--:--"), never data the ticket doesn't
                    // hold.
                    Text(ticket.fromCode ?: "--", color = TextWhite, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Text(ticket.fromCity ?: "--", color = TextMuted, fontSize = 13.sp)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.East, null, modifier = Modifier.size(18.dp), tint = YetuOrange)
                    Text(ticket.carrierName ?: "--", color = TextSubtle, fontSize = 11.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(ticket.toCode ?: "--", color = TextWhite, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Text(ticket.toCity ?: "--", color = TextMuted, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            Divider(thickness = 0.8.dp, color = YetuDarkBorder)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    // With both fields null this reads "Partida: -- às --:--".
                    Text("Partida: ${ticket.departureDate ?: "--"} às ${ticket.departureTime ?: "--:--"}", color = TextMuted, fontSize = 12.sp)
                    // Missing values fall back one by one. A ticket with seat "12" and no bus type
                    // reads "Poltrona: 12 · --".
                    Text("Poltrona: ${ticket.seatNumber ?: "--"} · ${ticket.busType ?: "--"}", color = TextWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The price text is shown exactly as stored, with no formatting or currency
                    // added here.
                    Text(ticket.price ?: "--", color = YetuOrange, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // A 32dp circle tinted at 15% orange frames an 18dp icon. The "Ver QR" content
                    // description gives screen readers a label for it.
                    Box(Modifier.size(32.dp).clip(CircleShape).background(YetuOrange.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.QrCode2, "Ver QR", modifier = Modifier.size(18.dp), tint = YetuOrange)
                    }
                }
            }
        }
    }
}

/**
 * Shows a modal card with a title, a QR graphic and the ticket code. It takes the same onDismiss
 * for both the system dismiss request and the close button.
 */
@Composable
private fun QrCodeDialog(ticket: Ticket, onDismiss: () -> Unit) {
    // onDismissRequest fires on back or outside taps, so those paths clear the selection just as
    // "Fechar" does.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = YetuDarkCard)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("O teu bilhete", color = TextWhite, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(16.dp))
                // The white 200dp square around the 160dp black icon leaves a 20dp light margin on
                // each side.
                Box(
                    Modifier.size(200.dp).clip(RoundedCornerShape(16.dp)).background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.QrCode2, null, modifier = Modifier.size(160.dp), tint = Color.Black)
                }
                Spacer(Modifier.height(16.dp))
                // The ticket code is printed below the graphic in the same orange style used on
                // the card.
                Text(ticket.ticketCode, color = YetuOrange, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = YetuOrange),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Fechar", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
