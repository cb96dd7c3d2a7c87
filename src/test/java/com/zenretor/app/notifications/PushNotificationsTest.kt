/*
 * Runs the Firebase messaging service under Robolectric against a BackendStandIn server. Data
 * messages become system notifications that reopen MainActivity on their route, and new tokens are
 * stored and posted to notifications.php. setUp and tearDown reset app state around a fresh server
 * reached through the local dev environment. Token sync runs off the test thread, so results are
 * polled through the shared preference the manager writes once a registration succeeds.
 */
package com.zenretor.app.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.zenretor.app.config.AppConfig
import com.zenretor.app.launchMainActivity
import com.zenretor.app.portalWebView
import com.zenretor.app.resetAppState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStandIn
    /**
     * Being lazy, the service is only created inside a test, after setUp has switched the
     * environment.
     */
    private val service by lazy { Robolectric.buildService(YetuFirebaseMessagingService::class.java).create().get() }

    @Before
    fun setUp() {
        resetAppState()
        backend = BackendStandIn()
        System.setProperty("zenretor.devBaseUrl", backend.baseUrl)
        AppConfig.activeEnvironment = AppConfig.localDevEnvironment
    }

    @After
    fun tearDown() {
        backend.close()
        System.clearProperty("zenretor.devBaseUrl")
        resetAppState()
    }

    private fun lastSyncedToken() = app.getSharedPreferences("yetu_push_prefs", Context.MODE_PRIVATE).getString("last_synced_fcm_token", "")

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to ten seconds, then asserts once more so that a timeout fails
        // the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(condition())
    }

    @Test
    fun dataMessageBecomesOneNotificationOnItsChannelThatOpensTheRoute() {
        AppConfig.activeEnvironment = AppConfig.EnvironmentMode.PRODUCTION
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val message = RemoteMessage.Builder("portal@fcm")
            .addData("title", "Encomenda a caminho")
            .addData("message", "A encomenda ENC-50 saiu de Luanda")
            .addData("category", "encomendas")
            .addData("target_route", "user/encomendas")
            .addData("notification_id", "ENC-50")
            .build()
        // Sending the same notification_id twice leaves one notification and a title-only message
        // adds none, so single() holds.
        service.onMessageReceived(message)
        service.onMessageReceived(message)
        service.onMessageReceived(RemoteMessage.Builder("portal@fcm").addData("title", "Sem corpo").build())

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val notification = notifications.single()
        // The encomendas category selects the orders channel.
        assertEquals(YetuNotificationManager.CHANNEL_ORDERS, notification.channelId)
        assertEquals("Encomenda a caminho", notification.extras.getString("android.title"))
        assertEquals("A encomenda ENC-50 saiu de Luanda", notification.extras.getString("android.text"))

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(com.zenretor.app.MainActivity::class.java.name, tap.component!!.className)
        // Launching the tap intent must load target_route under the production base.
        val activity = launchMainActivity(tap).get()
        assertEquals("https://app.example/user/encomendas", shadowOf(activity.portalWebView()).lastLoadedUrl)
    }

    @Test
    fun newTokenIsSavedAndRegisteredOnceForTheSessionAndRetriedAfterAFailure() {
        // With no session cookie yet, tok-0 is only saved locally and never registered.
        service.onNewToken("tok-0")
        assertEquals("tok-0", YetuNotificationManager.getSavedFcmToken(app))
        CookieManager.getInstance().setCookie(AppConfig.getActiveBaseUrl(), "yetu_token=sessao-1")

        service.onNewToken("tok-1")
        waitFor { lastSyncedToken() == "tok-1" }
        val registration = backend.tokenRegistrations.single()
        // The device model is copied from the received registration because it depends on the
        // runtime, while the other fields are fixed.
        assertEquals(BackendStandIn.TokenRegistration("yetu_token=sessao-1", "tok-1", "android", registration.deviceModel, "2.0.0"), registration)

        // Re-syncing the already synced tok-1, and tok-2 without a session, must both send
        // nothing.
        YetuNotificationManager.syncTokenWithBackend(app, "tok-1")
        CookieManager.getInstance().removeAllCookies(null)
        service.onNewToken("tok-2")
        Thread.sleep(300)
        assertEquals(1, backend.tokenRegistrations.size)

        CookieManager.getInstance().setCookie(AppConfig.getActiveBaseUrl(), "yetu_token=sessao-1")
        val port = backend.port
        // With the server closed the sync fails and the synced token stays tok-1, and a new server
        // on the same port then accepts tok-3.
        backend.close()
        YetuNotificationManager.syncTokenWithBackend(app, "tok-3")
        Thread.sleep(1000)
        assertEquals("tok-1", lastSyncedToken())

        backend = BackendStandIn(port)
        YetuNotificationManager.syncTokenWithBackend(app, "tok-3")
        waitFor { lastSyncedToken() == "tok-3" }
        assertEquals("tok-3", backend.tokenRegistrations.single().token)
    }
}
