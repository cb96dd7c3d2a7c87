/*
 * Renders the home screen as one scrolling lazy list on the dark background, driven by three
 * remembered values: the chosen segment and an origin and destination city. The segment switch
 * writes the index that picks the panel below it. The cities feed the parcel and highlight
 * sections and go out through onSearchSubmit when the banner's send action fires.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenretor.app.theme.YetuDarkBg
import com.zenretor.app.ui.components.ScreenTab
import com.zenretor.app.ui.components.YetuSegmentSwitch

@Composable
fun HomeScreen(
    userName: String = "Carla Mendes",
    onNavigateToTab: (ScreenTab) -> Unit,
    onSearchSubmit: (origin: String, destination: String) -> Unit
) {
    var segmentIndex by remember { mutableIntStateOf(0) } // 0 = Interprovincial, 1 = Urbana
    // Remembered values survive recomposition but reset when HomeScreen leaves the composition.
    var originCity by remember { mutableStateOf("Luanda") }
    var destCity by remember { mutableStateOf("Benguela") }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(YetuDarkBg)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            // Spacers are list items, so the 16.dp gap from spacedBy also follows this one.
            Spacer(modifier = Modifier.height(16.dp))
        }

        item {
            val labels = listOf("Interprovincial", "Urbana")
            YetuSegmentSwitch(
                options = labels,
                selectedIndex = segmentIndex,
                onIndexChange = { segmentIndex = it }
            )
        }

        item {
            // An index other than 0 or 1 shows no panel, since the when has no else branch.
            when (segmentIndex) {
                0 -> InterprovincialPanel()
                1 -> UrbanaPickupPanel()
            }
        }

        item {
            // Passes the first space-separated word, so "Carla Mendes" gives "Carla" and a name
            // without spaces is passed whole.
            WhyYetuSection(userFirstName = userName.split(" ").firstOrNull() ?: userName)
        }

        item {
            ParcelServicesSection(originCity = originCity, destCity = destCity)
        }

        item {
            DestinationHighlights(destCity = destCity)
        }

        item {
            MapPromoBanner(
                onTrackClick = { onNavigateToTab(ScreenTab.TRACKING) },
                onSendClick = {
                    onSearchSubmit(originCity, destCity)
                }
            )
        }

        item {
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
