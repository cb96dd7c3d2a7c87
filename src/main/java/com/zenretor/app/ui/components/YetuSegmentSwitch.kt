/*
 * A stateless segmented control: the caller holds the selected index and receives taps, and the
 * options share a rounded, card-colored row in equal slots.
 */
package com.zenretor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretor.app.theme.TextMuted
import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange

/** Segmented switch: one option per slot, the selected one in orange; a tap reports its index. */
@Composable
fun YetuSegmentSwitch(
    options: List<String>,
    selectedIndex: Int,
    onIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(YetuDarkCard)
            .padding(4.dp)
    ) {
        // Each option gets weight 1f, so in a 300dp row less the 8dp of padding, three slots are
        // about 97dp each. An index outside the list highlights nothing.
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            // Clipping before background keeps the orange fill inside the 10dp corners. Tapping
            // the slot that is already selected still reports its index, and the caller decides
            // whether anything changes.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) YetuOrange else Color.Transparent)
                    .selectable(selected = selected, onClick = { onIndexChange(index) }),
                contentAlignment = Alignment.Center
            ) {
                // Selected text is white and bold on orange; the others are muted on a transparent
                // slot.
                Text(
                    option,
                    color = if (selected) Color.White else TextMuted,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
