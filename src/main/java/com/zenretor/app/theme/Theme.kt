/*
 * Defines the portal's dark palette as top-level colors, plus a Material 3 theme that maps them
 * onto a dark color scheme. Components either read a named color directly or use MaterialTheme's
 * slots. Roles that darkColorScheme is not given here keep Material's dark defaults.
 */
package com.zenretor.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Cores Yetu (tema escuro do portal), uma definição cada
val YetuDarkBg = Color(0xFF090D16)
val YetuDarkCard = Color(0xFF121A2A)
val YetuDarkBorder = Color(0xFF1F2A3D)
val YetuDarkBorderStrong = Color(0xFF33415C)
val YetuOrange = Color(0xFFFF6B00)
val YetuOrangeBorder = Color(0x80FF6B00)
val TextMuted = Color(0xFF9AA4B8)
val TextSubtle = Color(0xFF6B7588)
val TextWhite = Color(0xFFFFFFFF)

// Cores de estado dos bilhetes e encomendas
val statusBlue = Color(0xFF3B82F6)
val statusGreen = Color(0xFF22C55E)
val statusOrange = Color(0xFFF59E0B)
val statusRed = Color(0xFFEF4444)

@Composable
fun ZenreTorTheme(content: @Composable () -> Unit) {
    // Every Material component inside content picks up these colors by default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = YetuOrange,
            onPrimary = TextWhite,
            background = YetuDarkBg,
            onBackground = TextWhite,
            surface = YetuDarkCard,
            onSurface = TextWhite,
            outline = YetuDarkBorder
        ),
        content = content
    )
}
