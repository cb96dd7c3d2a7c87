package com.zenretor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange
import com.zenretor.app.theme.YetuOrangeBorder
import com.zenretor.app.ui.components.YetuSegmentSwitch

// Header item of the tickets list: category switch and buy ticket button
@Composable
internal fun LazyItemScope.TicketsHeaderRow(
    categoryIndex: MutableIntState,
    onBuyTicketClick: () -> Unit
) {
    // The list's order fixes what each index means: index 2 is Urbana.
    val categories = listOf("Todos", "Interprovincial", "Urbana")

    // SpaceBetween pushes the button to the end. In the button below, clip comes before background
    // and clickable, so the fill and the ripple stay inside the 12dp corners. Padding comes after
    // clickable, so the whole padded area accepts taps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the switch whatever width the button leaves, so the button keeps its
        // natural size; the end padding keeps an 8dp gap.
        Box(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
            // The switch shows categoryIndex and writes taps back to it, so the caller's state and
            // the switch stay in step.
            YetuSegmentSwitch(
                options = categories,
                selectedIndex = categoryIndex.intValue,
                onIndexChange = { categoryIndex.intValue = it }
            )
        }

        // Buy ticket button with an orange outline
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(YetuDarkCard)
                .border(1.dp, YetuOrangeBorder, RoundedCornerShape(12.dp))
                .clickable { onBuyTicketClick() }
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, since the text beside it already labels the button for
            // accessibility.
            Icon(Icons.Filled.Search, contentDescription = null, tint = YetuOrange, modifier = Modifier.size(14.dp))
            // Text, icon tint and outline share the orange, so the three read as one control.
            Text(
                text = "Comprar Bilhete",
                color = YetuOrange,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
