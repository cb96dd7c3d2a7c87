/*
 * Renders a search screen as one scrolling list: a navbar, a card holding the search form, the
 * route results or an empty state, and a footer. The form fields live in remembered local state,
 * which is seeded from the parameters and edited through setter callbacks passed to
 * SearchCardContent. Searches and bookings are reported upward through onSearch and onBookRoute.
 * The caller supplies the routes list, and this screen never changes it.
 */
package com.zenretor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.zenretor.app.data.model.RouteItem
import com.zenretor.app.theme.YetuDarkBg
import com.zenretor.app.theme.YetuDarkBorder
import com.zenretor.app.theme.YetuDarkCard

// Search screen: navbar, search card, route results (or empty state) and footer.
@Composable
fun SearchScreen(
    initialOrigin:     String = "Luanda",
    initialDest:       String = "Benguela",
    routes:            List<RouteItem>,
    onSearch:          (origin: String, destination: String) -> Unit,
    onBookRoute:       (RouteItem) -> Unit
) {
    // Because remember has no keys, these values are read only on first composition, so later
    // changes to initialOrigin or initialDest do not reset fields the user has edited.
    var origin        by remember { mutableStateOf(initialOrigin) }
    var destination   by remember { mutableStateOf(initialDest) }
    var travelDate    by remember { mutableStateOf("22/10/2026") }
    // travelDate and selectedCarrier are read only by the search card; onSearch receives origin
    // and destination alone.
    var selectedCarrier by remember { mutableStateOf("Todas as Transportadoras") }
    // This flag is seeded once from routes, so opening with results skips the empty state. After
    // that, only the search callback sets it, and nothing sets it back to false.
    var hasSearched   by remember { mutableStateOf(routes.isNotEmpty()) }

    LazyColumn(
        modifier          = Modifier
            .fillMaxSize()
            .background(YetuDarkBg)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // ── Navbar ────────────────────────────────────────────────────────
        item { SearchNavbar() }

        // ── Search card ───────────────────────────────────────────────────
        item {
            // The border reuses the outlined-card border shape but replaces its brush with a solid
            // theme colour.
            Card(
                modifier  = Modifier.fillMaxWidth(),
                shape     = RoundedCornerShape(20.dp),
                colors    = CardDefaults.cardColors(containerColor = YetuDarkCard),
                border    = CardDefaults.outlinedCardBorder(enabled = false).copy(
                    brush = SolidColor(YetuDarkBorder)
                )
            ) {
                // The onSearch lambda sets the flag first, then reads origin and destination as
                // they are when it is called.
                SearchCardContent(
                    origin           = origin,
                    destination      = destination,
                    travelDate       = travelDate,
                    selectedCarrier  = selectedCarrier,
                    onOriginChange   = { origin = it },
                    onDestChange     = { destination = it },
                    onDateChange     = { travelDate = it },
                    onCarrierChange  = { selectedCarrier = it },
                    onSearch         = { hasSearched = true; onSearch(origin, destination) }
                )
            }
        }

        // ── Results ───────────────────────────────────────────────────────
        if (hasSearched || routes.isNotEmpty()) {
            // Once hasSearched is true, an empty routes list draws nothing here, so the screen
            // shows only the navbar, the search card and the footer.
            items(routes) { route ->
                SearchRouteCard(
                    route    = route,
                    onBook   = { onBookRoute(route) }
                )
            }
        } else {
            // Empty / initial state
            item { EmptySearchState() }
        }

        // The footer is added after both branches, so it is always the last item.
        item { SearchFooter() }
    }
}
