/*
 * Draws the body of the card shown when the portal WebView fails to load, as a composable function
 * object. It is built from four MutableState holders that the screen owns. Both buttons clear
 * hasError, set isLoading and call loadUrl on the current WebView, so the parent hides the card
 * and shows progress. In dev builds a second button flips AppConfig.activeEnvironment and reloads
 * that environment's auth page.
 */
package com.zenretor.app.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenretor.app.BuildConfig
import com.zenretor.app.R
import com.zenretor.app.config.AppConfig
import com.zenretor.app.theme.TextMuted
import com.zenretor.app.theme.TextWhite
import com.zenretor.app.theme.YetuDarkBorderStrong
import com.zenretor.app.theme.YetuOrange
import com.zenretor.app.theme.YetuOrangeBorder

// Conteúdo da coluna do cartão de erro da WebView. O estado vive no
// WebPortalScreen (o "pai") e aqui só se desenha a UI do overlay de erro.
// O botão "Tentar Novamente" faz loadUrl do último link bom (ou do URL
// inicial de autenticação) para tentar outra vez sem fechar a app.
internal class WebPortalErrorContent(
    private val hasError: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val lastValidInternalUrl: MutableState<String>,
    private val webViewInstance: MutableState<WebView?>
) : @Composable (ColumnScope) -> Unit {
    /**
     * Draws the error overlay only. All state is owned by the caller through MutableState, and the
     * writes made here are what the parent reacts to.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The 24dp padding and 16dp gaps space the mascot, the texts and the buttons evenly.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Mascote numa moldura circular
            Box(
                modifier = Modifier
                    .size(92.dp)
                    .clip(CircleShape)
                    .background(YetuOrange.copy(alpha = 0.12f))
                    .border(1.5.dp, YetuOrangeBorder, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The mascot image has its own description so screen readers announce it.
                Image(
                    painter = painterResource(id = R.drawable.mascote),
                    contentDescription = "Yetito",
                    modifier = Modifier.size(68.dp)
                )
            }

            // The column centers each child, but a wrapped text also needs TextAlign.Center to
            // center its lines.
            Text(
                "Ligação Indisponível",
                color = TextWhite,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // A 20sp line height on 14sp text gives the wrapped message more room between lines.
            Text(
                "Não foi possível comunicar com o Yetu Express neste momento. Verifique a sua ligação à Internet e tente novamente.",
                color = TextMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )

            // Both flags are reset before loadUrl so the overlay is hidden and the loading state
            // is shown while the page reloads. A blank last URL, such as when no page has loaded
            // yet, falls back to the initial auth URL for the active environment.
            Button(
                onClick = {
                    hasError.value = false
                    isLoading.value = true
                    val retryUrl = lastValidInternalUrl.value
                        .ifBlank { AppConfig.getInitialAuthUrl() }
                    webViewInstance.value?.loadUrl(retryUrl)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = YetuOrange)
            ) {
                // The full-width 48dp filled button sits above the 42dp outlined dev toggle.
                Text("Tentar Novamente", fontWeight = FontWeight.Bold)
            }

            // Toggle Dev apenas em builds de desenvolvimento
            if (BuildConfig.IS_DEV_BUILD) {
                // Shown only when the build flag is set, so release builds never offer the
                // environment switch.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Read once per composition. The click handler and the label both use this
                    // captured value, so they always agree on which way the toggle goes.
                    val isProd = AppConfig.activeEnvironment == AppConfig.EnvironmentMode.PRODUCTION
                    // Production switches to the local dev environment, and any other mode
                    // switches back to production. The auth URL is read only after the switch, so
                    // it points at the new environment. It also replaces the last valid URL, so a
                    // later retry stays in the new environment.
                    OutlinedButton(
                        onClick = {
                            AppConfig.activeEnvironment = if (isProd) {
                                // localDevEnvironment is EMULATOR, whose base URL can come from
                                // the zenretor.devBaseUrl system property.
                                AppConfig.localDevEnvironment
                            } else {
                                // Any mode other than production, LAN included, switches back to
                                // production here.
                                AppConfig.EnvironmentMode.PRODUCTION
                            }
                            val newAuthUrl = AppConfig.getInitialAuthUrl()
                            lastValidInternalUrl.value = newAuthUrl
                            hasError.value = false
                            isLoading.value = true
                            webViewInstance.value?.loadUrl(newAuthUrl)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp),
                        shape = RoundedCornerShape(10.dp),
                        border = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(YetuDarkBorderStrong)),
                    ) {
                        // activeEnvironment is a plain volatile field, not Compose state, so this
                        // label reflects its value at the last composition.
                        Text(
                            if (isProd) "Modo Dev: Trocar para Localhost (10.0.2.2)" else "Modo Dev: Voltar ao Site Produção",
                            color = TextWhite,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
