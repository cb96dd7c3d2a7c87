/*
 * Drives the portal shell around the WebView by calling its WebViewClient, WebChromeClient, back
 * dispatcher and intents directly, then checks what the WebView loaded, which activities started
 * and what Compose shows. Each test launches a fresh MainActivity. setUp resets shared state and
 * points the dev environment at a fixed base URL through a system property, and tearDown undoes
 * both so other classes in the same JVM start clean.
 */
package com.zenretor.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenretor.app.config.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebPortalShellTest {

    /**
     * An empty rule launches nothing itself; it lets the tests wait on and query the Compose
     * content of the activity that launchMainActivity starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val base = "https://app.example"

    @Before
    fun setUp() {
        resetAppState()
        // The dev environment reads this property, so switching to it later loads a predictable
        // URL: this base plus /user/auth, as the connection test asserts.
        System.setProperty("zenretor.devBaseUrl", "http://127.0.0.1:9")
    }

    @After
    fun tearDown() {
        // System properties are JVM-wide, so the value is cleared rather than left behind for
        // later test classes.
        System.clearProperty("zenretor.devBaseUrl")
        resetAppState()
    }

    @Test
    fun deepLinksLoadSanitisedInExtraOrderAtStartAndOnNewIntent() {
        // All four extras and a data URI are set at once; the first load shows that the
        // notification target extra won, with its relative route resolved against the base URL.
        val intent = mainActivityIntent()
            .putExtra("extra_notification_target_url", "user/encomendas")
            .putExtra("target_url", "user/bilhetes")
            .putExtra("url", "user/perfil")
            .putExtra("route", "user/reservas")
            .setData(Uri.parse("$base/user/inicio"))
        val controller = launchMainActivity(intent)
        val webView = controller.get().portalWebView()
        assertEquals("$base/user/encomendas", shadowOf(webView).lastLoadedUrl)
        // Each extra is removed from the intent once read, so the same intent object cannot
        // deliver the link a second time.
        listOf("extra_notification_target_url", "target_url", "url", "route").forEach { assertFalse(intent.hasExtra(it)) }

        // Example: the leading /zenretor/ segment is dropped, so /zenretor/user/bilhetes opens the
        // base URL plus /user/bilhetes.
        controller.newIntent(Intent().putExtra("route", "/zenretor/user/bilhetes"))
        compose.waitForIdle()
        assertEquals("$base/user/bilhetes", shadowOf(webView).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$base/user/reservas")))
        compose.waitForIdle()
        assertEquals("$base/user/reservas", shadowOf(webView).lastLoadedUrl)

        // A blank extra wins over the data URI and loads nothing new.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$base/user/perfil")).putExtra("url", " "))
        compose.waitForIdle()
        assertEquals("$base/user/reservas", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun navigationPolicyDecidesEachLinkInThePage() {
        val activity = launchMainActivity().get()
        val webView = activity.portalWebView()
        val client = shadowOf(webView).webViewClient
        // Gives the WebView a current page; later checks of lastLoadedUrl then show whether the
        // policy itself loaded something.
        webView.loadUrl("$base/user/bilhetes")

        // A same-origin route returns false, which leaves the WebView to load it normally.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$base/user/encomendas")))

        // Returning true means the shell took over the link; here index.php is redirected to the
        // initial auth URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("$base/index.php")))
        assertEquals(AppConfig.getInitialAuthUrl(), shadowOf(webView).lastLoadedUrl)

        webView.loadUrl("$base/user/bilhetes")
        // With the session cookie present, the site root goes to the authenticated home instead of
        // the auth page.
        CookieManager.getInstance().setCookie(base, "yetu_token=abc")
        assertTrue(client.shouldOverrideUrlLoading(webView, request("$base/")))
        assertEquals(AppConfig.getAuthenticatedHomeUrl(), shadowOf(webView).lastLoadedUrl)

        // Two other https hosts and a mailto link each leave the app as an ACTION_VIEW intent
        // carrying the exact URL.
        for (external in listOf("https://example.org/page", "https://wa.me/244900000000", "mailto:apoio@app.example")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(external)))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(external, started.dataString)
        }

        webView.loadUrl("$base/user/bilhetes")
        // A javascript: URL is consumed: no activity starts and the page stays where it was.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("$base/user/bilhetes", shadowOf(webView).lastLoadedUrl)

        // A PDF path is handed to DownloadManager instead of being loaded, and exactly one
        // enqueued request is expected.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("$base/user/fatura.pdf")))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun finishedPageIsEnhancedAndWithASessionAsksForPermissionAndProgressReachesTheBar() {
        val activity = launchMainActivity().get()
        val webView = activity.portalWebView()
        val client = shadowOf(webView).webViewClient

        // Finishing the auth page injects the enhancement script, recognised by its marker string;
        // without a session, no permission prompt follows.
        client.onPageFinished(webView, AppConfig.getInitialAuthUrl())
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__YETU_NATIVE_ENHANCED__"))
        assertNull(shadowOf(activity).lastRequestedPermission)

        CookieManager.getInstance().setCookie(base, "yetu_token=abc")
        // Once a session cookie exists, finishing the authenticated home triggers the notification
        // permission request.
        client.onPageFinished(webView, AppConfig.getAuthenticatedHomeUrl())
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Worked example: progress 60 of 100 becomes 0.6 of the 0..1 range, and advancing the
        // Compose clock lets the bar reach that value before the semantics query.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        compose.mainClock.advanceTimeBy(500)
        compose.onNode(androidx.compose.ui.test.hasProgressBarRangeInfo(
            androidx.compose.ui.semantics.ProgressBarRangeInfo(0.6f, 0f..1f))).assertExists()
    }

    @Test
    fun connectionErrorShowsTheCardThatRetriesTogglesTheDevServerAndReloadsOnNetwork() {
        val activity = launchMainActivity().get()
        val webView = activity.portalWebView()
        val client = shadowOf(webView).webViewClient
        val hostLookup = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onPageStarted(webView, "$base/user/bilhetes", null)
        // An error on a subresource, marked by mainFrame false, must not show the connection card.
        client.onReceivedError(webView, request("$base/img.png", mainFrame = false), hostLookup)
        compose.onNodeWithText("Ligação Indisponível").assertDoesNotExist()

        // Only a main-frame error brings up the card.
        client.onReceivedError(webView, request("$base/user/bilhetes"), hostLookup)
        compose.onNodeWithText("Ligação Indisponível").assertExists()
        // Loading a blank page first makes the retry's reload of the failed URL visible in
        // lastLoadedUrl.
        webView.loadUrl("about:blank")
        compose.onNodeWithText("Tentar Novamente").performClick()
        assertEquals("$base/user/bilhetes", shadowOf(webView).lastLoadedUrl)
        compose.onNodeWithText("Ligação Indisponível").assertDoesNotExist()

        client.onReceivedError(webView, request("$base/user/bilhetes"), hostLookup)
        // The dev button switches the environment and loads its auth page; the later button
        // switches back and loads the production auth URL.
        compose.onNodeWithText("Modo Dev: Trocar para Localhost (10.0.2.2)").performClick()
        assertEquals(AppConfig.localDevEnvironment, AppConfig.activeEnvironment)
        assertEquals("http://127.0.0.1:9/user/auth", shadowOf(webView).lastLoadedUrl)
        // A new main-frame error brings the card back, now offering the way back to production.
        client.onReceivedError(webView, request("http://127.0.0.1:9/user/auth"), hostLookup)
        compose.onNodeWithText("Modo Dev: Voltar ao Site Produção").performClick()
        assertEquals(AppConfig.EnvironmentMode.PRODUCTION, AppConfig.activeEnvironment)
        assertEquals(AppConfig.getInitialAuthUrl(), shadowOf(webView).lastLoadedUrl)

        client.onReceivedError(webView, request("$base/user/auth"), hostLookup)
        compose.waitForIdle()
        webView.loadUrl("about:blank")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Calling onAvailable on every registered callback plays the network coming back, after
        // which the shell reloads the initial auth URL and hides the card.
        connectivity.networkCallbacks.forEach { it.onAvailable(app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!) }
        idleMain()
        assertEquals(AppConfig.getInitialAuthUrl(), shadowOf(webView).lastLoadedUrl)
        compose.onNodeWithText("Ligação Indisponível").assertDoesNotExist()
    }

    @Test
    @Config(shadows = [WebViewHistoryShadow::class])
    fun backLetsThePageCloseItsModalThenStepsBackToASafeEntryThenAsksTwiceToExit() {
        // The WebViewHistoryShadow config makes history checks through canGoBackOrForward follow
        // the entries pushed below, which the step-back logic depends on.
        val activity = launchMainActivity().get()
        val webView = activity.portalWebView()
        // Each press runs the back dispatcher, then answers the page's JavaScript check;
        // evaluateJavascript results arrive JSON-encoded, so the answer is wrapped in quotes.
        fun pressBack(pageAnswer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"$pageAnswer\"")
            idleMain()
        }
        // The history holds the root, then two user pages, with the last one current.
        shadowOf(webView).pushEntryToHistory("$base/")
        shadowOf(webView).pushEntryToHistory("$base/user/bilhetes")
        shadowOf(webView).pushEntryToHistory("$base/user/encomendas")

        // MODAL_CLOSED means the page handled back itself, so there is no history step and no exit
        // warning.
        pressBack("MODAL_CLOSED")
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertNull(ShadowToast.getLatestToast())

        // NONE lets the shell step back one entry, from the second user page to the first.
        pressBack("NONE")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals("$base/user/bilhetes", webView.url)

        // Only the forbidden root is left behind: the first press warns, the second closes.
        pressBack("NONE")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals("Pressione novamente para sair do Yetu Express", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        pressBack("NONE")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputOpensTheChooserWithCameraAndAnswersPickedCameraOrCancel() {
        val activity = launchMainActivity().get()
        val webView = activity.portalWebView()
        // Collects one entry per chooser: the picked URIs as a list, or null when the array is
        // null.
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // onShowFileChooser must return true to claim the request; the started chooser intent is
        // returned for inspection and for feeding results back.
        fun choose(): Intent {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        val chooser = choose()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("image/*", content.type)
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val photoUri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes to a content URI under the app's FileProvider authority.
        assertEquals("com.zenretor.app.fileprovider", photoUri.authority)

        val picked = Uri.parse("content://media/external/images/1")
        // A result with data answers with the picked URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        // secondPhoto is read from this chooser, because the camera answer must use the output URI
        // of the chooser it came from.
        val cameraChooser = choose()
        @Suppress("DEPRECATION")
        val secondPhoto = (cameraChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // A camera result carries no data, so the answer is the output URI given to that chooser's
        // camera intent.
        shadowOf(activity).receiveResult(cameraChooser, Activity.RESULT_OK, null)
        // Cancel answers null, which is how WebView learns that the file input was dismissed.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)

        assertEquals(listOf(listOf(picked), listOf(secondPhoto), null), answers)
    }

    @Test
    fun windowOpenShowsAPopupWhoseInvoiceLinkGoesBackToTheMainViewAndCloseDismissesIt() {
        val activity = launchMainActivity().get()
        val webView = activity.portalWebView()
        val chrome = shadowOf(webView).webChromeClient
        // Asks the chrome client for a popup through a WebViewTransport message, runs the posted
        // work so the dialog shows, and finds the popup WebView inside the dialog's window.
        fun openWindow(): Pair<android.app.Dialog, WebView> {
            val transport = webView.WebViewTransport()
            // The message targets the main looper; the chrome client must place its popup WebView
            // in the transport, which the check after idling confirms.
            assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            idleMain()
            val dialog = ShadowDialog.getLatestDialog()
            val popup = findWebView(dialog.window!!.decorView)!!
            assertTrue(dialog.isShowing)
            assertEquals(popup, transport.webView)
            return dialog to popup
        }

        val (dialog, popup) = openWindow()
        // Inside the popup a login link stays there (false), while an invoice link is taken over:
        // it is loaded in the main WebView and the popup is dismissed.
        assertFalse(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("$base/user/login-google")))
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("$base/user/fatura.php?id=7")))
        assertFalse(dialog.isShowing)
        assertEquals("$base/user/fatura.php?id=7", shadowOf(webView).lastLoadedUrl)

        val (second, secondPopup) = openWindow()
        // A page closing its window reaches onCloseWindow, which dismisses the dialog.
        shadowOf(secondPopup).webChromeClient.onCloseWindow(secondPopup)
        assertFalse(second.isShowing)
    }

    @Test
    fun notificationPermissionPromptsOnceThenOpensSettingsAndGrantedSkipsThePrompt() {
        val activity = launchMainActivity().get()
        activity.requestNotificationPermission()
        val prompt = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), prompt.requestedPermissions.toList())

        // Prompted once and the system gives no rationale: settings open instead.
        activity.requestNotificationPermission()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 0 is PERMISSION_GRANTED; delivering the result after granting tells the activity that
        // the prompt succeeded.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(0))
        // Cleared so that the null check at the end sees only what the forced request started.
        shadowOf(activity).clearNextStartedActivities()
        // Even with force, a granted permission starts neither a new prompt nor the settings
        // screen, so lastRequestedPermission stays the first prompt.
        activity.requestNotificationPermission(force = true)
        assertEquals(prompt, shadowOf(activity).lastRequestedPermission)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
