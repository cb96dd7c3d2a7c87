/*
 * Drives HomeScreen, SearchScreen, TicketsScreen, ReservasScreen and YetuBottomBar one at a time
 * under Robolectric, passing lambdas that record their callbacks. Each test checks both the
 * visible text and what the callbacks received. Every test sets content on the shared compose
 * rule. scrollTo brings a node into view through the screen's scrollable container before finding
 * it, since nodes off screen can't be clicked.
 */
package com.zenretor.app.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import com.zenretor.app.data.model.RouteItem
import com.zenretor.app.data.model.Ticket
import com.zenretor.app.theme.TextMuted
import com.zenretor.app.theme.YetuOrange
import com.zenretor.app.ui.components.ScreenTab
import com.zenretor.app.ui.components.YetuBottomBar
import com.zenretor.app.ui.screens.HomeScreen
import com.zenretor.app.ui.screens.ReservasScreen
import com.zenretor.app.ui.screens.SearchScreen
import com.zenretor.app.ui.screens.TicketsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeScreensTest {

    /**
     * This field is not a rule itself. It runs inside the chain below, so the activity is
     * registered before the compose rule starts it.
     */
    private val compose = createComposeRule()

    /** createComposeRule hosts the screens in a plain ComponentActivity, which the app's manifest doesn't declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            // Adds ComponentActivity to the shadow package manager so the compose rule can launch
            // it.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // Expects exactly one node with a scroll-to-node action, because onNode fails when it
        // matches none or several.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    @Test
    fun homeSwitchesPanelsGreetsByFirstNameAndReportsTrackAndSend() {
        val tabs = mutableListOf<ScreenTab>()
        val searches = mutableListOf<Pair<String, String>>()
        compose.setContent { HomeScreen(userName = "Carla Mendes", onNavigateToTab = { tabs += it }, onSearchSubmit = { o, d -> searches += o to d }) }

        compose.onNodeWithText("Viagens Interprovinciais").assertExists()
        // Choosing Urbana replaces the interprovincial panel rather than adding a second one.
        compose.onNodeWithText("Urbana").performClick()
        compose.onNodeWithText("Transporte Urbano").assertExists()
        compose.onNodeWithText("Viagens Interprovinciais").assertDoesNotExist()
        // Only the first word of userName appears in the greeting.
        scrollTo("Olá, Carla!").assertExists()
        scrollTo("Rastrear").performClick()
        scrollTo("Enviar").performClick()
        // After both clicks, exactly one tab (TRACKING) and one search (Luanda to Benguela) have
        // been reported.
        assertEquals(listOf(ScreenTab.TRACKING), tabs)
        assertEquals(listOf("Luanda" to "Benguela"), searches)
    }

    @Test
    fun searchShowsTheEmptyStateSearchesTheEditedCitiesAndBooksARoute() {
        val searches = mutableListOf<Pair<String, String>>()
        compose.setContent { SearchScreen(routes = emptyList(), onSearch = { o, d -> searches += o to d }, onBookRoute = {}) }
        scrollTo("Pesquisa uma rota").assertExists()
        // The fields are found by their label text and must be scrolled into view before typing,
        // and the search then sends the edited values.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Origem"))
        compose.onNode(hasSetTextAction() and hasText("Origem")).performTextReplacement("Huambo")
        compose.onNode(hasSetTextAction() and hasText("Destino")).performTextReplacement("Lubango")
        scrollTo("Pesquisar").performClick()
        assertEquals(listOf("Huambo" to "Lubango"), searches)
        // After a search the empty-state prompt is gone even though routes is still empty.
        compose.onNodeWithText("Pesquisa uma rota").assertDoesNotExist()
    }

    @Test
    fun searchResultsShowRouteCardsThatBookTheirRoute() {
        val routes = listOf(
            RouteItem(1, "Luanda", "Huambo", "Macon Transportes", "06:00", "12:00", "6h", "4.500 Kz", seats = 8, type = "VIP"),
            RouteItem(2, "Luanda", "Huambo", "Rosalina Express", "08:00", "14:00", "6h", "4.200 Kz", seats = 3, type = "Convencional")
        )
        val booked = mutableListOf<RouteItem>()
        compose.setContent { SearchScreen(routes = routes, onSearch = { _, _ -> }, onBookRoute = { booked += it }) }
        // A non-empty route list shows no empty state.
        compose.onNodeWithText("Pesquisa uma rota").assertDoesNotExist()
        scrollTo("Rosalina Express").assertExists()
        scrollTo("3 lugares disponíveis").assertExists()
        // Index 1 is the second card's button, so booking passes that card's RouteItem.
        compose.onAllNodesWithText("Reservar")[1].performClick()
        assertEquals(listOf(routes[1]), booked)
    }

    @Test
    fun ticketsFilterByStatusCountShowTheQrAndBuy() {
        // Three tickets are confirmed, one pending and one cancelled, and YE-005 has no departure
        // time, seat, bus type or price.
        val tickets = listOf(
            Ticket(1, "YE-001", status = "confirmado"),
            Ticket(2, "YE-002", status = "pendente"),
            Ticket(3, "YE-003", status = "confirmado"),
            Ticket(4, "YE-004", status = "cancelado"),
            Ticket(5, "YE-005", departureTime = null, seatNumber = null, busType = null, price = null, status = "confirmado")
        )
        var buys = 0
        compose.setContent { TicketsScreen(tickets = tickets, onBuyTicketClick = { buys++ }) }
        compose.onNodeWithText("5 resultado(s)").assertExists()
        compose.onNodeWithText("Confirmados").performClick()
        compose.onNodeWithText("3 resultado(s)").assertExists()
        compose.onNodeWithText("YE-002").assertDoesNotExist()
        // The missing fields of YE-005 show as dashes in its card text.
        scrollTo("Partida: -- às --:--").assertExists()
        compose.onNodeWithText("Poltrona: -- · --").assertExists()
        // Tapping a card opens a dialog titled O teu bilhete that repeats the code, hence two
        // YE-003 nodes.
        scrollTo("YE-003").performClick()
        compose.onNodeWithText("O teu bilhete").assertExists()
        compose.onAllNodesWithText("YE-003").assertCountEquals(2)
        compose.onNodeWithText("Fechar").performClick()
        compose.onNodeWithText("O teu bilhete").assertDoesNotExist()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Concluídos"))
        // No ticket falls under Concluídos, so the count drops to zero and the empty state
        // appears.
        compose.onNodeWithText("Concluídos").performClick()
        scrollTo("Ainda não tens bilhetes").assertExists()
        compose.onNodeWithText("0 resultado(s)").assertExists()
        // The buy button shown in the empty state calls onBuyTicketClick once.
        scrollTo("Comprar Novo Bilhete").performClick()
        assertEquals(1, buys)
    }

    @Test
    fun reservasShowTheCategoryCardsAndPassCategoryOrTitle() {
        val reservations = mutableListOf<String>()
        compose.setContent { ReservasScreen(onNewReservation = { reservations += it }) }
        // Picking Hotéis leaves only hotel cards.
        compose.onNodeWithText("Hotéis").performClick()
        scrollTo("Hotel Central").assertExists()
        compose.onNodeWithText("Luanda → Benguela").assertDoesNotExist()
        compose.onNodeWithText("Nova Reserva").performClick()
        compose.onAllNodesWithText("Reservar")[0].performClick()
        // Nova Reserva passes the selected category, and a card's Reservar passes that card's
        // title.
        assertEquals(listOf("Hotéis", "Hotel Central"), reservations)
    }

    @Test
    fun bottomBarReportsEachTabAndShowsTheSelectedOne() {
        val chosen = mutableListOf<ScreenTab>()
        // ORDERS is selected so that its label can be compared with an unselected one below.
        compose.setContent { YetuBottomBar(selectedTab = ScreenTab.ORDERS, onTabSelected = { chosen += it }) }
        listOf(ScreenTab.HOME, ScreenTab.TICKETS, ScreenTab.ORDERS, ScreenTab.RESERVAS).forEach {
            compose.onNodeWithText(it.label).performClick()
        }
        // The search tab is found by its content description, not by a label.
        compose.onNodeWithContentDescription("Pesquisar").performClick()
        assertEquals(listOf(ScreenTab.HOME, ScreenTab.TICKETS, ScreenTab.ORDERS, ScreenTab.RESERVAS, ScreenTab.SEARCH), chosen)

        // Reads the TextStyle each label was laid out with through the GetTextLayoutResult
        // semantics action, which fills the list with one result.
        fun style(label: String) = mutableListOf<TextLayoutResult>().also {
            compose.onNodeWithText(label).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it)
        }.single().layoutInput.style
        // The selected tab is orange and semi-bold, while the others are muted and of normal
        // weight.
        assertEquals(YetuOrange, style(ScreenTab.ORDERS.label).color)
        assertEquals(FontWeight.SemiBold, style(ScreenTab.ORDERS.label).fontWeight)
        assertEquals(FontWeight.Normal, style(ScreenTab.HOME.label).fontWeight)
        assertEquals(TextMuted, style(ScreenTab.HOME.label).color)
    }
}
