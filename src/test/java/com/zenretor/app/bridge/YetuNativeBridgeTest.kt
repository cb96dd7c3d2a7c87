/*
 * Calls the JavaScript bridge's methods directly, as a page would, and checks their effects on the
 * WebView, notifications, cookies, started activities, DownloadManager, MediaStore and printing.
 * setUp launches MainActivity, takes the bridge registered on the portal WebView and loads a page
 * on the app's own origin. Calls therefore count as coming from a trusted page unless a test loads
 * another host first. Any work the bridge posts to the main thread is flushed with idleMain before
 * asserting.
 */
package com.zenretor.app.bridge

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.zenretor.app.MainActivity
import com.zenretor.app.config.AppConfig
import com.zenretor.app.idleMain
import com.zenretor.app.launchMainActivity
import com.zenretor.app.notifications.YetuNotificationManager
import com.zenretor.app.portalWebView
import com.zenretor.app.resetAppState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintManagerRecorder::class, WebViewThreadShadow::class])
class YetuNativeBridgeTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val base = "https://app.example"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: YetuNativeBridge

    @Before
    fun setUp() {
        resetAppState()
        activity = launchMainActivity().get()
        webView = activity.portalWebView()
        bridge = shadowOf(webView).getJavascriptInterface("YetuNativeBridge") as YetuNativeBridge
        // The app's own origin is what makes origin-checked calls take effect.
        webView.loadUrl("$base/user/inicio")
    }

    private fun downloads() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun appFactsAnswerForAnyOrigin() {
        // Version, platform and native-app facts are answered even for a foreign origin.
        webView.loadUrl("https://example.org/")
        assertTrue(bridge.isNativeApp())
        assertEquals("2.0.0", bridge.getAppVersion())
        assertEquals("android", bridge.getPlatform())
    }

    @Test
    fun permissionAndPushCallsRunOnlyForTrustedPages() {
        // From a foreign origin every guarded call does nothing: the check reports false even with
        // permission granted, no route loads and no notification is posted.
        webView.loadUrl("https://example.org/")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(bridge.hasNotificationPermission())
        bridge.requestNotificationPermission()
        bridge.syncPushToken()
        bridge.showNativeNotification("T", "Corpo", "viagens", null)
        bridge.openInternalRoute("user/bilhetes")
        // Flushing posted work first means a late effect from any of these calls would show up in
        // the checks.
        idleMain()
        assertEquals("https://example.org/", shadowOf(webView).lastLoadedUrl)
        assertTrue(notifications().isEmpty())

        webView.loadUrl("$base/user/inicio")
        assertTrue(bridge.hasNotificationPermission())
        var fromBridgeThread: Boolean? = null
        // Bridge methods run on a background thread; this call passes only if the permission check
        // does not call getUrl from that thread, which the shadow forbids.
        thread { fromBridgeThread = bridge.hasNotificationPermission() }.join()
        assertEquals(true, fromBridgeThread)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(bridge.hasNotificationPermission())
        // Denying alone prompts nothing; only the bridge request below does.
        assertNull(shadowOf(activity).lastRequestedPermission)
        bridge.requestNotificationPermission()
        idleMain()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun showNativeNotificationPostsOnTheCategoryChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Categories map to channels: Cargo goes to orders, promocoes to promos, and an unknown
        // category to trips.
        bridge.showNativeNotification("Encomenda", "A sua encomenda chegou", "Cargo", "user/encomendas")
        bridge.showNativeNotification("Promo", "Desconto", "promocoes", null)
        bridge.showNativeNotification("Viagem", "Embarque às 6h", "outra", null)
        // A blank body drops the notification, so Vazia is missing from the posted map.
        bridge.showNativeNotification("Vazia", "   ", "promo", null)
        idleMain()
        // android.title is Notification.EXTRA_TITLE; keying by title makes each expected channel
        // checkable.
        val posted = notifications().associate { it.extras.getString("android.title") to it.channelId }
        assertEquals(
            mapOf(
                "Encomenda" to YetuNotificationManager.CHANNEL_ORDERS,
                "Promo" to YetuNotificationManager.CHANNEL_PROMOS,
                "Viagem" to YetuNotificationManager.CHANNEL_TRIPS
            ),
            posted
        )
        assertEquals("A sua encomenda chegou", notifications().first { it.channelId == YetuNotificationManager.CHANNEL_ORDERS }.extras.getString("android.text"))
    }

    @Test
    fun openInternalRouteLoadsTheSanitisedUrl() {
        // A blank route is ignored and the current page stays.
        bridge.openInternalRoute(" ")
        idleMain()
        assertEquals("$base/user/inicio", shadowOf(webView).lastLoadedUrl)
        bridge.openInternalRoute("user/bilhetes")
        idleMain()
        assertEquals("$base/user/bilhetes", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun onLoginSuccessSetsTheSessionCookieAndOpensTheRouteOrHome() {
        // A blank token sets no cookie.
        bridge.onLoginSuccess(" ", "cliente", "user/bilhetes")
        idleMain()
        assertNull(CookieManager.getInstance().getCookie(base))

        // A real token is stored as yetu_token for both the base URL and the authenticated home,
        // then the given route opens.
        bridge.onLoginSuccess("tok-9", "cliente", "user/bilhetes")
        idleMain()
        assertTrue(CookieManager.getInstance().getCookie(base).contains("yetu_token=tok-9"))
        assertTrue(CookieManager.getInstance().getCookie(AppConfig.getAuthenticatedHomeUrl()).contains("yetu_token=tok-9"))
        assertEquals("$base/user/bilhetes", shadowOf(webView).lastLoadedUrl)

        // Without a route, the authenticated home is loaded.
        bridge.onLoginSuccess("tok-9", "cliente", null)
        idleMain()
        assertEquals(AppConfig.getAuthenticatedHomeUrl(), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun shareContentStartsAChooserWithSubjectAndText() {
        // Blank text with an empty URL leaves nothing to share, so no chooser starts.
        bridge.shareContent("Bilhete", "  ", "")
        idleMain()
        assertNull(shadowOf(app).nextStartedActivity)
        bridge.shareContent("Bilhete", "O meu bilhete", "$base/user/bilhetes")
        idleMain()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Bilhete", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // Text and URL are joined with a newline in the shared text.
        assertEquals("O meu bilhete\n$base/user/bilhetes", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun printCurrentPageHandsAJobToThePrintManager() {
        PrintManagerRecorder.jobNames.clear()
        // A blank title falls back to a fixed default job name, which is recorded first.
        bridge.printCurrentPage(" ")
        bridge.printCurrentPage("Fatura 7")
        idleMain()
        assertEquals(listOf("ZenreTor_Comprovativo", "Fatura 7"), PrintManagerRecorder.jobNames)
    }

    @Test
    fun downloadFileEnqueuesWithTheSessionCookieAndRefusesNamesOutsideDownloads() {
        CookieManager.getInstance().setCookie(base, "yetu_token=abc")
        // A name that climbs out of the downloads folder is refused with an error toast, and
        // nothing is enqueued.
        bridge.downloadFile("$base/user/fatura.php?id=7", "../fora.pdf")
        idleMain()
        assertEquals(0, downloads().requestCount)
        assertEquals("Erro ao iniciar transferência", ShadowToast.getTextOfLatestToast())

        bridge.downloadFile("$base/user/fatura.php?id=7", "Fatura_7.pdf")
        idleMain()
        val request = shadowOf(downloads().getRequest(0))
        assertEquals("Fatura_7.pdf", request.title)
        // The session cookie travels as a Cookie header, so the download request carries the
        // session.
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("yetu_token=abc") })
        assertEquals("A transferir Fatura_7.pdf...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveBase64PdfWritesToDownloadsAndOpensIt() {
        val resolver = shadowOf(app.contentResolver)
        // The insert id is set so that the row URI the save receives matches the one registered
        // below, whose stream captures the bytes written.
        resolver.setNextDatabaseIdForInserts(0)
        val written = ByteArrayOutputStream()
        val saved = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")
        resolver.registerOutputStream(saved, written)

        // The data-URI prefix is stripped before decoding, and .pdf is appended to the name.
        bridge.saveBase64Pdf("data:application/pdf;base64,JVBERi0x", "Recibo")
        idleMain()
        val insert = resolver.insertStatements.single()
        assertEquals("Recibo.pdf", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals("%PDF-1".toByteArray(), written.toByteArray())
        assertEquals("PDF guardado em Transferências: Recibo.pdf", ShadowToast.getTextOfLatestToast())
        // After saving, the file is opened with an ACTION_VIEW intent on the inserted row.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(saved, view.data)

        // Input that is not valid base64 produces the save error toast.
        bridge.saveBase64Pdf("%%%", "Recibo.PDF")
        idleMain()
        assertEquals("Erro ao guardar documento PDF", ShadowToast.getTextOfLatestToast())

        // As on a device, the public Download folder sits in external storage. FileProvider keeps
        // the roots it first saw for the whole JVM, and each test has new storage folders.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // SDK level P sends the save down the file path through FileProvider instead of the
        // MediaStore insert; the finally block restores the level so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // Bare base64 without a data-URI prefix is also accepted.
            bridge.saveBase64Pdf("JVBERi0x", "Bilhete")
            idleMain()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        assertEquals("PDF guardado em Transferências: Bilhete.pdf", ShadowToast.getTextOfLatestToast())
        val legacyView = shadowOf(app).nextStartedActivity.data!!
        // On this path the viewer gets a content URI, and reading it back returns the written
        // bytes.
        assertEquals("content", legacyView.scheme)
        assertArrayEquals("%PDF-1".toByteArray(), app.contentResolver.openInputStream(legacyView)!!.readBytes())
    }

    @Test
    fun pageDownloadsSaveDataPdfsEnqueueFilesAndOnlyToastForBlobs() {
        val listener = shadowOf(webView).downloadListener
        val resolver = shadowOf(app.contentResolver)
        // A data URL from the page is saved the same way as saveBase64Pdf, under a generated name
        // made of a fixed prefix and digits.
        listener.onDownloadStart("data:application/pdf;base64,JVBERi0x", "UA", null, "application/pdf", 6)
        val name = resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        assertTrue(name, name.matches(Regex("ZenreTor_Documento_\\d+\\.pdf")))

        CookieManager.getInstance().setCookie(base, "yetu_token=abc")
        // An http download is enqueued with the session cookie and the user agent passed by the
        // WebView.
        listener.onDownloadStart("$base/uploads/bilhete.pdf", "YetuUA", null, "application/pdf", 100)
        val headers = shadowOf(downloads().getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals("yetu_token=abc", headers["Cookie"])
        assertEquals("YetuUA", headers["User-Agent"])

        // A blob URL only shows a toast: no download is enqueued and no file is inserted.
        listener.onDownloadStart("blob:$base/123", "UA", null, "application/pdf", 1)
        assertEquals(1, downloads().requestCount)
        assertEquals(1, resolver.insertStatements.size)
        assertEquals("A preparar documento para guardar...", ShadowToast.getTextOfLatestToast())
    }
}
