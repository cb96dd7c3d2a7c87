/*
 * Supplies the home screen's section cards and the text symbols that HomeActionRow uses. Every
 * section is one HomeSectionCard, a bordered dark card with a title, a muted body and an optional
 * slot beneath them. The sections differ only in the strings they pass, some built from the user's
 * name or the chosen cities, and MapPromoBanner adds a pair of buttons. All are stateless and
 * report clicks through the callbacks they are given.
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretor.app.theme.TextMuted
import com.zenretor.app.theme.TextWhite
import com.zenretor.app.theme.YetuDarkBorder
import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange

// Símbolos dos botões de HomeActionRow
internal const val HomeSearch = "🔍"
internal const val HomePackagePlus = "📦"

/**
 * The symbol is drawn as ordinary Text, so any string works, and its sp size follows the user's
 * font scale.
 */
@Composable
internal fun MaterialSymbolText(text: String, size: TextUnit, color: Color) {
    Text(text = text, fontSize = size, color = color)
}

/** Cartão das secções da página inicial: título, texto e, por baixo, o conteúdo dado. */
@Composable
private fun HomeSectionCard(title: String, body: String, content: @Composable () -> Unit = {}) {
    // The border copies Material's outlined card stroke and swaps only its brush, keeping the
    // default width.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = YetuDarkCard),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(YetuDarkBorder))
    ) {
        // spacedBy adds gaps only between children that emit something, so the empty default slot
        // adds no trailing gap.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = TextWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(body, color = TextMuted, fontSize = 13.sp)
            // The default is an empty lambda, so text-only sections end right after the body.
            content()
        }
    }
}

@Composable
fun InterprovincialPanel() {
    HomeSectionCard(
        "Viagens Interprovinciais",
        "Autocarros entre províncias com as principais transportadoras, bilhete digital e lugar marcado."
    )
}

@Composable
fun UrbanaPickupPanel() {
    HomeSectionCard(
        "Transporte Urbano",
        "Recolha na tua rua e viagens dentro da cidade, com o motorista a caminho em minutos."
    )
}

/**
 * The name is interpolated unchanged, so any trimming or fallback is up to the caller.
 */
@Composable
fun WhyYetuSection(userFirstName: String) {
    HomeSectionCard(
        "Olá, $userFirstName!",
        "Porquê a Yetu Express? Pagamento seguro, rastreio em tempo real e apoio todos os dias."
    )
}

/**
 * Origin and destination appear in the body in the order they are passed.
 */
@Composable
fun ParcelServicesSection(originCity: String, destCity: String) {
    HomeSectionCard(
        "Envio de Encomendas",
        "De $originCity para $destCity: recolha, despacho e entrega acompanhados passo a passo."
    )
}

@Composable
fun DestinationHighlights(destCity: String) {
    HomeSectionCard(
        "Destino em Destaque: $destCity",
        "Hotéis, excursões e viagens para $destCity ao melhor preço."
    )
}

@Composable
fun MapPromoBanner(onTrackClick: () -> Unit, onSendClick: () -> Unit) {
    HomeSectionCard(
        "Acompanha no Mapa",
        "Segue a tua encomenda ou envia uma nova sem sair da app."
    ) {
        // Each button takes weight 1f, so the two split the card's width evenly around the 8dp
        // gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onTrackClick, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) {
                Text("Rastrear", color = TextWhite, fontWeight = FontWeight.SemiBold)
            }
            Button(
                onClick = onSendClick,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = YetuOrange)
            ) {
                Text("Enviar", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
