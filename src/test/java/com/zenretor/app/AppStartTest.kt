package com.zenretor.app

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.zenretor.app.config.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

    @Test
    fun mainActivityStartsAndLoadsTheInitialAuthUrl() {
        val deepLink = System.getProperty("zenretor.deepLink")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (!deepLink.isNullOrBlank()) intent.putExtra("url", deepLink)

        val activity = launchMainActivity(intent).get()
        val loaded = shadowOf(activity.portalWebView()).lastLoadedUrl
        println("WebView loaded: $loaded")

        if (deepLink.isNullOrBlank()) {
            assertEquals(AppConfig.getInitialAuthUrl(), loaded)
        } else {
            assertNotNull(loaded)
        }
    }
}
