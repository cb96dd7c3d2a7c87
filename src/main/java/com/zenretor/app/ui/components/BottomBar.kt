/*
 * Draws the app's bottom navigation bar: four labelled tabs and a raised round search button in
 * the middle, all in one row. The bar keeps no selection state of its own. The caller passes in
 * the current tab and gets each tap back through the callback, and the highlight moves only once
 * the caller passes the new tab back in. Each labelled tab is drawn by the private item helper,
 * which turns a selected flag into orange or muted colouring.
 */
package com.zenretor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.BusinessCenter
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretor.app.theme.TextMuted
import com.zenretor.app.theme.TextWhite
import com.zenretor.app.theme.YetuDarkBg
import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange

/**
 * Each tab compares selectedTab with its own ScreenTab to choose a filled or outlined icon and its
 * selected flag. When selectedTab is SEARCH, all four comparisons are false, so no labelled tab is
 * highlighted.
 */
@Composable
fun YetuBottomBar(
    selectedTab: ScreenTab,
    onTabSelected: (ScreenTab) -> Unit
) {
    // The outer box paints the dark page colour behind the bar and has no height of its own, so it
    // takes the row's 68dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(YetuDarkBg)
    ) {
        // Nav bar - 5 items: Home, Tickets, [FAB center], Orders, Reservas
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .background(YetuDarkCard)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceAround splits the free width evenly around the five children, so the search
            // button sits in the middle slot only because it is the third of five.
            NavItem(
                icon = if (selectedTab == ScreenTab.HOME) Icons.Filled.Home else Icons.Outlined.Home,
                label = ScreenTab.HOME.label,
                isSelected = selectedTab == ScreenTab.HOME,
                onClick = { onTabSelected(ScreenTab.HOME) }
            )

            NavItem(
                icon = if (selectedTab == ScreenTab.TICKETS) Icons.Filled.ConfirmationNumber else Icons.Outlined.ConfirmationNumber,
                label = ScreenTab.TICKETS.label,
                isSelected = selectedTab == ScreenTab.TICKETS,
                onClick = { onTabSelected(ScreenTab.TICKETS) }
            )

            // Center search FAB (raised)
            Box(
                modifier = Modifier
                    .offset(y = (-14).dp)
                    .size(52.dp)
                    .shadow(elevation = 12.dp, shape = CircleShape, ambientColor = YetuOrange, spotColor = YetuOrange)
                    .clip(CircleShape)
                    .background(YetuOrange)
                    .clickable { onTabSelected(ScreenTab.SEARCH) },
                contentAlignment = Alignment.Center
            ) {
                // The enclosing button is 52dp inside a 68dp row, so when centred its top is 8dp
                // below the row's top edge. The -14dp offset lifts it to 6dp above that edge, and
                // since offset moves only the drawing, the neighbouring tabs keep their places.
                // Shadow comes before clip so the orange glow is not cut off, and clip comes
                // before background and clickable so the fill and ripple stay circular. The button
                // looks the same whatever tab is selected.
                Icon(
                    Icons.Filled.Search,
                    contentDescription = "Pesquisar",
                    modifier = Modifier.size(26.dp),
                    tint = TextWhite
                )
            }

            NavItem(
                icon = if (selectedTab == ScreenTab.ORDERS) Icons.Filled.Inventory2 else Icons.Outlined.Inventory2,
                label = ScreenTab.ORDERS.label,
                isSelected = selectedTab == ScreenTab.ORDERS,
                onClick = { onTabSelected(ScreenTab.ORDERS) }
            )

            NavItem(
                icon = if (selectedTab == ScreenTab.RESERVAS) Icons.Filled.BusinessCenter else Icons.Outlined.BusinessCenter,
                label = ScreenTab.RESERVAS.label,
                isSelected = selectedTab == ScreenTab.RESERVAS,
                onClick = { onTabSelected(ScreenTab.RESERVAS) }
            )
        }
    }
}

/**
 * Draws one tab as an icon over its label; the caller picks the icon, and this function only maps
 * the flag to colour and weight.
 */
@Composable
private fun NavItem(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val activeColor = YetuOrange
    val inactiveColor = TextMuted

    // Clickable comes before padding, so the 6dp and 4dp padding counts as part of the touch area.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the icon's content description.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = if (isSelected) activeColor else inactiveColor
        )
        Spacer(Modifier.height(3.dp))
        // A selected tab gets orange semi-bold text at 11sp, and any other tab gets muted
        // normal-weight text, matching the icon tint above.
        Text(
            text = label,
            color = if (isSelected) activeColor else inactiveColor,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
