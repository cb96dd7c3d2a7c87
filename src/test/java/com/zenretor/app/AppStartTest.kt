/*
 * Launches the main activity under Robolectric and checks what a cold start produces: the first
 * URL the portal WebView loads, the notification channels, the WebView settings, the JavaScript
 * bridge and the two WebView clients. When the zenretor.deepLink system property is set, its value
 * is passed as the url extra. In that case the test only requires that something was loaded,
 * because the target then depends on the given route.
 */
package com.zenretor.app

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenretor.app.bridge.YetuNativeBridge
import com.zenretor.app.config.AppConfig
import com.zenretor.app.notifications.YetuNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: MainActivity launched under Robolectric. Run alone (see README) it prints the
 * URL its WebView loaded; -Dzenretor.deepLink=ROUTE starts it with that deep link.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Runs before the launch, so a session cookie or dev environment left by another test cannot
     * change which URL the start loads.
     */
    @Before
    fun setUp() = resetAppState()

    @Test
    fun mainActivityStartsAndLoadsTheInitialAuthUrl() {
        val deepLink = System.getProperty("zenretor.deepLink")
        val intent = mainActivityIntent()
        if (!deepLink.isNullOrBlank()) intent.putExtra("url", deepLink)

        val activity = launchMainActivity(intent).get()
        val webView = activity.portalWebView()
        val loaded = shadowOf(webView).lastLoadedUrl
        println("WebView loaded: $loaded")
        if (!deepLink.isNullOrBlank()) {
            assertNotNull(loaded)
            return
        }
        assertEquals(AppConfig.getInitialAuthUrl(), loaded)

        val notificationManager = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(NotificationManager::class.java)!!
        // Exactly the three channel ids must exist; an extra or missing channel fails the set
        // comparison.
        assertEquals(
            setOf(YetuNotificationManager.CHANNEL_TRIPS, YetuNotificationManager.CHANNEL_ORDERS, YetuNotificationManager.CHANNEL_PROMOS),
            notificationManager.notificationChannels.map { it.id }.toSet()
        )
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.supportMultipleWindows())
        val bridge = shadowOf(webView).getJavascriptInterface("YetuNativeBridge")
        assertTrue(bridge is YetuNativeBridge)
        // The same bridge object is registered under both names, so pages using either name reach
        // one instance.
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("YetuAndroidBridge"))
        assertTrue(shadowOf(webView).webViewClient is com.zenretor.app.ui.screens.WebPortalNavigationClient)
        assertTrue(shadowOf(webView).webChromeClient is com.zenretor.app.ui.screens.WebPortalChromeClient)
    }
}
