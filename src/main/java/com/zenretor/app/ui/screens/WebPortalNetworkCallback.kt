/*
 * Reloads the portal when connectivity returns after a main-frame load error. It acts only while
 * hasError is set, and it reloads the URL the navigation client stored.
 */
package com.zenretor.app.ui.screens

import android.net.ConnectivityManager
import android.net.Network
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.zenretor.app.config.AppConfig

internal class WebPortalNetworkCallback(
    private val hasError: MutableState<Boolean>,
    private val webViewInstance: MutableState<WebView?>,
    private val isLoading: MutableState<Boolean>,
    private val lastValidInternalUrl: MutableState<String>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (hasError.value) {
            // Posting moves the state changes and loadUrl onto the WebView's UI thread. Nothing
            // runs while no WebView is attached.
            webViewInstance.value?.post {
                hasError.value = false
                isLoading.value = true
                // A blank saved URL falls back to the initial auth URL.
                val latestSafeUrl = lastValidInternalUrl.value.takeIf { it.isNotBlank() } ?: AppConfig.getInitialAuthUrl()
                webViewInstance.value?.loadUrl(latestSafeUrl)
            }
        }
    }
}
