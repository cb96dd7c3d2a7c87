/*
 * Hosts a web portal in a Compose screen with a single WebView that AndroidView's factory builds
 * once. The factory configures the WebView, attaches a JavaScript bridge and navigation and chrome
 * clients, and loads a start URL chosen by the navigation policy. Compose state holders (loading
 * flag, progress, error flag, current URL and last internal URL) are passed by reference to those
 * clients, the network callback and the error content, so a write from any of them redraws the
 * progress bar and the error overlay. Deep links wait until the WebView reference is published.
 * System back first asks the page to close a modal or return to its home tab, then walks history,
 * then exits on a second press. The top-level helpers inject page scripts, open external URIs
 * through an intent, and save downloads into the public Downloads folder.
 */
package com.zenretor.app.ui.screens

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.zenretor.app.BuildConfig
import com.zenretor.app.bridge.YetuNativeBridge
import com.zenretor.app.config.AppConfig
import com.zenretor.app.navigation.YetuNavigationPolicy
import com.zenretor.app.notifications.YetuNotificationManager
import com.zenretor.app.theme.YetuDarkBg
import com.zenretor.app.theme.YetuDarkBorderStrong
import com.zenretor.app.theme.YetuDarkCard
import com.zenretor.app.theme.YetuOrange
import java.io.File
import java.io.FileOutputStream

/**
 * initialUrl is read only by unkeyed remember calls and by the one-time factory, so a different
 * value passed on a later recomposition neither resets the state nor reloads the page.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebPortalScreen(
    initialUrl: String = AppConfig.getInitialAuthUrl(),
    externalDeepLinkUrl: String? = null,
    onConsumeDeepLink: () -> Unit = {},
    onOpenFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams?) -> Boolean = { _, _ -> false },
    onRequestNotificationPermission: () -> Unit = {}
) {
    // This context is a key for both the network effect and handleSystemBack, so a new context
    // re-registers the callback and rebuilds the back handler.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The reference stays null until the factory has configured the WebView and started the first
    // load, and the deep-link effect is keyed on it so that it reruns once the view exists.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // This starts true so the progress bar shows from the first frame, before any client has
    // reported page progress.
    val isLoading = remember { mutableStateOf(true) }
    // The progress starts at 0.10 so the bar is already partly filled before the chrome client
    // reports real progress, and animatedProgress then eases toward each new target over 220 ms.
    val progressOverall = remember { mutableFloatStateOf(0.10f) }
    val animatedProgress by animateFloatAsState(
        targetValue = progressOverall.floatValue,
        label = "webview_progress",
        animationSpec = tween(220)
    )
    // This flag drives three things: the error overlay, re-registration of the network callback,
    // and the choice to exit immediately on back.
    val hasError = remember { mutableStateOf(false) }
    // The navigation client writes this holder as currentLoadedUrl, and the bridge reads it lazily
    // through its provider lambda, so the bridge always sees the latest value.
    val currentUrlState = remember { mutableStateOf(initialUrl) }

    // This is written before every load the screen starts (initial load, deep link and bridge
    // navigation) and is read by the network callback and the error content when they reload.
    val lastValidInternalUrl = remember { mutableStateOf(initialUrl) }
    // The value 0 makes the first back press always count as a first press, because the current
    // epoch time is far more than 2000 ms past it.
    val lastBackPressTime = remember { mutableLongStateOf(0L) }

    // Reage a links diretos das notificações internas (Deep Linking PWA)
    LaunchedEffect(externalDeepLinkUrl, webViewRef.value) {
        // If a deep link arrives before the WebView exists, this returns early, and the effect
        // runs again once webViewRef changes.
        val webView = webViewRef.value ?: return@LaunchedEffect
        // Trimming makes a whitespace-only link count as absent. If the caller clears the link
        // after onConsumeDeepLink, the rerun lands here and does nothing.
        val target = externalDeepLinkUrl?.trim()
        if (!target.isNullOrEmpty()) {
            // The current session-cookie state is passed to the policy, and the URL it returns is
            // loaded exactly as returned.
            val resolved = YetuNavigationPolicy.sanitizeNotificationTargetUrl(target, YetuNotificationManager.hasSessionCookie())
            // The error flag is cleared before loading so the overlay fades out and the progress
            // bar can show again for this load.
            hasError.value = false
            lastValidInternalUrl.value = resolved
            webView.loadUrl(resolved)
            onConsumeDeepLink()
        }
    }

    // Because hasError is a key, every change to the error flag disposes the old callback and
    // registers a new one that holds the same state holders.
    DisposableEffect(context, hasError.value) {
        // The safe cast yields null if the service is unavailable; then nothing is registered and
        // onDispose has nothing to undo.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        // Only an error state triggers a reload, of lastValidInternalUrl (the last navigation this
        // screen started), posted onto the WebView's thread.
        val networkCallback = WebPortalNetworkCallback(hasError, webViewRef, isLoading, lastValidInternalUrl)

        connectivityManager?.let { cm ->
            try {
                // Only networks with the internet capability are matched, so the callback is not
                // notified about networks that lack internet access.
                val networkRequest = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                // A failed registration is swallowed, and the screen then simply never reloads on
                // reconnect.
                cm.registerNetworkCallback(networkRequest, networkCallback)
            } catch (_: Throwable) {
                // Fallback silencioso
            }
        }

        onDispose {
            connectivityManager?.let { cm ->
                try {
                    // The platform throws if this callback was never registered, for example after
                    // a failed registration above, and that exception is swallowed here.
                    cm.unregisterNetworkCallback(networkCallback)
                } catch (_: Throwable) {
                    // Ignorado
                }
            }
        }
    }

    DisposableEffect(lifecycleOwner) {
        // The WebView's pause and resume follow the host lifecycle, and cookies are persisted at
        // the points where the process may be killed.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // The null checks cover lifecycle events that arrive before the factory has
                    // set the reference. Note that resumeTimers resumes timers for every WebView
                    // in the process.
                    webViewRef.value?.onResume()
                    webViewRef.value?.resumeTimers()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    try {
                        // Flushing writes in-memory cookies to disk before the app goes to the
                        // background, so the session cookie survives if the process is later
                        // killed.
                        CookieManager.getInstance().flush()
                    } catch (_: Throwable) {
                        // Ignorado
                    }
                    webViewRef.value?.onPause()
                }
                Lifecycle.Event.ON_DESTROY -> {
                    try {
                        CookieManager.getInstance().flush()
                    } catch (_: Throwable) {
                        // Ignorado
                    }
                }
                else -> {}
            }
        }
        // A newly added observer is sent the events up to the current state, so ON_RESUME fires
        // right away if the owner is already resumed.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // If the context is not an Activity, this is null, and every finish call below does nothing.
    val activity = context as? Activity
    // The lambda reads the state holders when it runs rather than capturing their values, so each
    // press sees the current error flag, WebView and last press time.
    val handleSystemBack: () -> Unit = remember(context) {
        {
            // While the error overlay is visible, back exits at once and no history navigation is
            // attempted.
            if (hasError.value) {
                activity?.finish()
            } else {
                val webView = webViewRef.value
                if (webView == null) {
                    activity?.finish()
                } else {
                    // The script tries its steps in order: it removes 'active' from the last
                    // matching modal, otherwise it clicks the home tab if a non-home screen is
                    // active, otherwise it returns NONE. Any DOM exception also ends in NONE.
                    val activeJs = """
                        (function() {
                            try {
                                var activeModals = document.querySelectorAll('.modal-overlay.active, .custom-modal.active, .sheet-modal.active');
                                if (activeModals && activeModals.length > 0) {
                                    var lastModal = activeModals[activeModals.length - 1];
                                    lastModal.classList.remove('active');
                                    document.body.style.overflow = '';
                                    return 'MODAL_CLOSED';
                                }
                                var activeScreen = document.querySelector('.screen-view.active');
                                if (activeScreen && activeScreen.id && activeScreen.id !== 'screen-home') {
                                    var homeBtn = document.querySelector('.nav-tab-btn[data-tab="home"], .sidebar-nav-item[data-tab="home"]');
                                    if (homeBtn) {
                                        homeBtn.click();
                                        return 'SWITCHED_TO_HOME_TAB';
                                    }
                                }
                            } catch(e) {}
                            return 'NONE';
                        })();
                    """.trimIndent()

                    // The result arrives asynchronously on the UI thread as a JSON value, so a
                    // returned string comes wrapped in double quotes, and those are trimmed before
                    // comparing. A null result is treated as an empty string.
                    webView.evaluateJavascript(activeJs) { result ->
                        val cleanResult = result?.trim('"') ?: ""
                        // When the page reports that it handled the press, the native side does
                        // nothing more: no history move and no exit.
                        if (cleanResult == "MODAL_CLOSED" || cleanResult == "SWITCHED_TO_HOME_TAB") {
                            // Interação tratada localmente na interface web PWA
                        } else {
                            // Recuar no histórico apenas até uma entrada considerada segura
                            val list = webView.copyBackForwardList()
                            // History entries with a null URL are mapped to empty strings, so the
                            // list keeps one element per history position and the indexes stay
                            // aligned with currentIndex.
                            val history = (0 until list.size).map { list.getItemAtIndex(it)?.url ?: "" }
                            // The result is used as the step offset for canGoBackOrForward and
                            // goBackOrForward, so a negative value moves back that many entries.
                            // Null means no entry qualifies.
                            val safeIndex = YetuNavigationPolicy.findSafeBackSteps(history, list.currentIndex, YetuNotificationManager.hasSessionCookie())

                            // A null result and an offset the WebView cannot reach both fall
                            // through to the double-press exit logic.
                            if (safeIndex != null && webView.canGoBackOrForward(safeIndex)) {
                                webView.goBackOrForward(safeIndex)
                            } else {
                                val currentTime = System.currentTimeMillis()
                                // Example: a first press at time t stores t and shows the toast.
                                // Another press at t+1500 gives 1500 < 2000, so the activity
                                // finishes. A press at t+2500 instead shows the toast again and
                                // stores the new time.
                                if (currentTime - lastBackPressTime.longValue < 2000) {
                                    activity?.finish()
                                } else {
                                    lastBackPressTime.longValue = currentTime
                                    Toast.makeText(context, "Pressione novamente para sair do Yetu Express", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // With the handler always enabled, the default back behaviour never runs, and the screen
    // closes only through the finish calls above.
    BackHandler(enabled = true, onBack = handleSystemBack)

    // The insets padding keeps the WebView inside the system bars, and imePadding shrinks it above
    // the soft keyboard so focused inputs stay visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(YetuDarkBg)
            .windowInsetsPadding(WindowInsets.systemBars)
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // There is no update block, so after the factory runs, recompositions never touch the
        // WebView. All later changes reach it through the clients, the bridge and the effects.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The background colour is painted before any page content has loaded.
                    setBackgroundColor(android.graphics.Color.parseColor("#090D16"))
                    overScrollMode = WebView.OVER_SCROLL_NEVER
                    isHorizontalScrollBarEnabled = false
                    isVerticalScrollBarEnabled = false

                    // Aceitar cookies, incluindo cookies de terceiros nesta WebView
                    val cookieManager = CookieManager.getInstance()
                    // Cookie acceptance must be on for the session cookie that the policy checks
                    // and that downloads reuse.
                    cookieManager.setAcceptCookie(true)
                    // Third-party cookie acceptance is set for this WebView instance only.
                    cookieManager.setAcceptThirdPartyCookies(this, true)

                    settings.apply {
                        javaScriptEnabled = true
                        // DOM storage is required for the localStorage reads in the injected
                        // sound-mute script.
                        domStorageEnabled = true
                        databaseEnabled = true
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        // LOAD_DEFAULT follows the HTTP cache headers, using a cached copy only
                        // when it is still valid.
                        cacheMode = WebSettings.LOAD_DEFAULT
                        allowFileAccess = false // Bloquear acesso a ficheiros genéricos do dispositivo
                        allowContentAccess = true
                        
                        // Proibir acesso cruzado a partir de URLs file://
                        allowFileAccessFromFileURLs = false
                        allowUniversalAccessFromFileURLs = false
                        
                        // Em ambiente de Desenvolvimento (IS_DEV_BUILD): MIXED_CONTENT_COMPATIBILITY_MODE
                        // Em Produção: MIXED_CONTENT_NEVER_ALLOW
                        mixedContentMode = if (BuildConfig.IS_DEV_BUILD) {
                            WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        } else {
                            WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        }
                        
                        // Desativar Zoom nativo para preservar o design PWA
                        setSupportZoom(false)
                        builtInZoomControls = false
                        displayZoomControls = false
                        // A fixed text zoom of 100 makes page text ignore the system font-size
                        // setting.
                        setTextZoom(100)

                        // With multiple windows supported, window.open and target=_blank requests
                        // go to the chrome client rather than replacing the current page.
                        javaScriptCanOpenWindowsAutomatically = true
                        setSupportMultipleWindows(true)
                        // Media can start playing without a user tap.
                        mediaPlaybackRequiresUserGesture = false

                        // User Agent limpo dos marcadores de WebView
                        val baseUa = userAgentString ?: ""
                        // Example: a default agent such as "Mozilla/5.0 (Linux; Android 14; wv)
                        // AppleWebKit/537.36 Version/4.0 Chrome/120.0 Mobile" loses "; wv" and
                        // "Version/4.0 " and becomes "... (Linux; Android 14) AppleWebKit/537.36
                        // Chrome/120.0 Mobile".
                        val cleanUa = baseUa
                            .replace("; wv", "")
                            .replace(Regex("Version/\\d+\\.\\d+\\s*"), "") // Remove o marcador Version/x.y
                            .trim()
                        // The rewritten agent is sent on every later request, and the download
                        // listener also receives it and forwards it to DownloadManager.
                        userAgentString = cleanUa

                        
                        // When the feature is supported, the X-Requested-With header is sent only
                        // to the listed origins. On older WebView versions the default header
                        // behaviour applies.
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
                            WebSettingsCompat.setRequestedWithHeaderOriginAllowList(
                                this,
                                setOf(
                                    "https://portal.example",
                                    "https://www.portal.example",
                                    "http://10.0.2.2",
                                    "http://192.168.2.176",
                                    "http://localhost"
                                )
                            )
                        }
                    }

                    // The providers are lambdas, so the bridge reads this WebView and the current
                    // URL when it is called. onNavigateInternalUrl records the target before
                    // loading it so that a reconnect reload uses it.
                    val bridge = YetuNativeBridge(
                        context = context,
                        webViewProvider = { this },
                        currentUrlProvider = { currentUrlState.value },
                        onRequestNotificationPermission = onRequestNotificationPermission,
                        onNavigateInternalUrl = { targetUrl ->
                            lastValidInternalUrl.value = targetUrl
                            loadUrl(targetUrl)
                        }
                    )
                    // The same bridge object is exposed under two names, and the injected script
                    // also copies one name to the other when only the first exists.
                    addJavascriptInterface(bridge, "YetuNativeBridge")
                    addJavascriptInterface(bridge, "YetuAndroidBridge")

                    // Listeners nativos de download com Salvamento real em Transferências local
                    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                        handleFileDownload(context, url, userAgent, contentDisposition, mimeType)
                    }

                    // The navigation client receives the same state holders that this screen
                    // renders from, so its writes directly drive the progress bar, the error
                    // overlay and later reloads.
                    webViewClient = WebPortalNavigationClient(
                        ctx = context,
                        currentLoadedUrl = currentUrlState,
                        lastValidInternalUrl = lastValidInternalUrl,
                        isLoading = isLoading,
                        hasError = hasError,
                        onRequestNotificationPermission = onRequestNotificationPermission
                    )

                    // The chrome client updates progressOverall and isLoading, and it forwards
                    // file-chooser requests to onOpenFileChooser, whose default returns false.
                    webChromeClient = WebPortalChromeClient(
                        progressOverall = progressOverall,
                        isLoading = isLoading,
                        onOpenFileChooser = onOpenFileChooser,
                        context = context
                    )

                    // The session state is read only once, when the view is created.
                    val sessionActive = YetuNotificationManager.hasSessionCookie()
                    // A null previous URL is passed because nothing has loaded yet.
                    val initialDecision = YetuNavigationPolicy.evaluateNavigation(initialUrl, null, sessionActive)
                    // An Allow decision loads its own URL and RedirectToSafeRoute loads its
                    // safeUrl. Any other decision falls back to the default auth URL.
                    val loadUrlToStart = when (initialDecision) {
                        is YetuNavigationPolicy.NavigationDecision.Allow -> initialDecision.url
                        is YetuNavigationPolicy.NavigationDecision.RedirectToSafeRoute -> initialDecision.safeUrl
                        else -> AppConfig.getInitialAuthUrl()
                    }
                    // The start URL is recorded before loading so that a network or error-screen
                    // reload of a failed first load targets the same URL.
                    lastValidInternalUrl.value = loadUrlToStart
                    loadUrl(loadUrlToStart)
                    // The reference is published only after configuration and the first loadUrl,
                    // so the deep-link effect never loads into a half-configured view.
                    webViewRef.value = this
                }
            }
        )

        // Barra de progresso com transição suave
        if (isLoading.value && !hasError.value) {
            // The lambda form reads animatedProgress when the indicator draws, and the bar
            // disappears while an error is shown even if loading is still flagged.
            LinearProgressIndicator(
                progress = { animatedProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.5.dp)
                    .align(Alignment.TopCenter),
                color = YetuOrange,
                trackColor = Color.Transparent
            )
        }

        // ── Ecrã de erro premium PWA dark ──
        AnimatedVisibility(
            visible = hasError.value,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(200)),
            modifier = Modifier.fillMaxSize()
        ) {
            // The overlay paints the background over the whole WebView, so the failed page is
            // hidden rather than shown beneath the card.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(YetuDarkBg)
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                // The outlined border keeps its width, and only its brush is swapped for a solid
                // colour.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = YetuDarkCard),
                    border = CardDefaults.outlinedCardBorder().copy(
                        brush = SolidColor(YetuDarkBorderStrong)
                    )
                ) {
                    // WebPortalErrorContent returns a lambda, and that lambda is invoked here with
                    // the Card's ColumnScope as its receiver. It gets the same holders it needs
                    // for a reload.
                    WebPortalErrorContent(
                        hasError = hasError,
                        isLoading = isLoading,
                        lastValidInternalUrl = lastValidInternalUrl,
                        webViewInstance = webViewRef
                    )(this)
                }
            }
        }
    }
}

/**
 * Executa o Script de Injeção Nativa no portal web PWA.
 * Protegido contra reexecução pela marca window.__YETU_NATIVE_ENHANCED__.
 */
internal fun injectNativeAppEnhancements(webView: WebView?) {
    // A null WebView makes this a no-op.
    webView ?: return
    
    // The script installs several page patches. It injects a style and rewrites root-level anchors
    // to do nothing, both immediately and again on DOMContentLoaded. It sends window.open calls
    // whose URL matches the listed patterns to the same window. It routes print to the bridge and
    // mutes oscillators created while the stored sound flag is 'false'. Finally it replaces
    // Notification with a shim that always reports 'granted' and forwards to the bridge.
    val script = """
        (function() {
            if (window.__YETU_NATIVE_ENHANCED__) return;
            window.__YETU_NATIVE_ENHANCED__ = true;

            try {
                var style = document.createElement('style');
                style.textContent =
                    'html, body { overflow-x: hidden !important; -webkit-tap-highlight-color: transparent; overscroll-behavior-x: none; } ' +
                    '.auth-back-link { display: none !important; }';
                document.head.appendChild(style);
            } catch (e) {}

            function neutralizeRootLinks() {
                try {
                    var anchors = document.querySelectorAll('a[href]');
                    for (var i = 0; i < anchors.length; i++) {
                        var a = anchors[i];
                        var rawHref = (a.getAttribute('href') || '').trim();
                        if (rawHref === '../' || rawHref === '..' || rawHref === '/' ||
                            rawHref === '/zenretor/' || rawHref === '/zenretor' ||
                            rawHref === '../index.html' || rawHref === 'index.html') {
                            a.setAttribute('href', 'javascript:void(0)');
                            a.style.cursor = 'default';
                            a.addEventListener('click', function(ev) {
                                ev.preventDefault();
                                ev.stopPropagation();
                            }, true);
                        }
                    }
                } catch (e) {}
            }

            neutralizeRootLinks();
            document.addEventListener('DOMContentLoaded', neutralizeRootLinks);

            // Intercetar window.open para URLs internas (faturas, bilhetes, vouchers)
            var originalWindowOpen = window.open;
            window.open = function(url, target, features) {
                if (url && typeof url === 'string') {
                    var trimmedUrl = url.trim();
                    if (trimmedUrl.indexOf('fatura.php') !== -1 ||
                        trimmedUrl.indexOf('voucher.php') !== -1 ||
                        trimmedUrl.indexOf('bilhete') !== -1 ||
                        trimmedUrl.startsWith('/') ||
                        trimmedUrl.indexOf('portal.example') !== -1 ||
                        trimmedUrl.indexOf('10.0.2.2') !== -1 ||
                        trimmedUrl.indexOf('192.168.') !== -1 ||
                        trimmedUrl.indexOf('localhost') !== -1) {
                        window.location.href = trimmedUrl;
                        return window;
                    }
                }
                return originalWindowOpen.apply(this, arguments);
            };

            // Remover target="_blank" de links para faturas e documentos internos
            function patchDocumentLinks() {
                try {
                    var links = document.querySelectorAll('a[href*="fatura.php"], a[href*="voucher"], a[href*="bilhete"], a[href$=".pdf"]');
                    for (var i = 0; i < links.length; i++) {
                        links[i].removeAttribute('target');
                    }
                } catch(e) {}
            }
            patchDocumentLinks();
            document.addEventListener('DOMContentLoaded', patchDocumentLinks);

            // Alias compatível para ponte nativa Android
            if (window.YetuNativeBridge && !window.YetuAndroidBridge) {
                window.YetuAndroidBridge = window.YetuNativeBridge;
            }

            // Redirecionar window.print() (ex: fatura.php) para o gerador de PDF nativo do Android
            window.print = function() {
                if (window.YetuNativeBridge && typeof window.YetuNativeBridge.printCurrentPage === 'function') {
                    window.YetuNativeBridge.printCurrentPage(document.title || 'ZenreTor_Fatura');
                }
            };

            // Garantir silêncio absoluto de Web Audio API quando 'yetu_sound_enabled' estiver desativado ('false')
            try {
                var AudioCtxProto = (window.AudioContext || window.webkitAudioContext || {}).prototype;
                if (AudioCtxProto && AudioCtxProto.createOscillator && !AudioCtxProto.__yetuMutePatched) {
                    AudioCtxProto.__yetuMutePatched = true;
                    var origCreateOsc = AudioCtxProto.createOscillator;
                    AudioCtxProto.createOscillator = function() {
                        var osc = origCreateOsc.apply(this, arguments);
                        var isMuted = false;
                        try {
                            isMuted = localStorage.getItem('yetu_sound_enabled') === 'false';
                        } catch (e) {}
                        if (isMuted) {
                            osc.connect = function() { return osc; };
                            osc.start = function() {};
                            osc.stop = function() {};
                        }
                        return osc;
                    };
                }
            } catch (e) {}

            // Polyfill de Web Notification API na WebView Android -> Notificação Nativa na Barra do Sistema
            try {
                var NativeNotifShim = function(title, options) {
                    var opts = options || {};
                    if (window.YetuNativeBridge && typeof window.YetuNativeBridge.showNativeNotification === 'function') {
                        window.YetuNativeBridge.showNativeNotification(
                            String(title || 'Yetu Express'),
                            String(opts.body || ''),
                            String(opts.category || 'viagens'),
                            String(opts.targetRoute || '/user/inicio')
                        );
                    }
                };
                NativeNotifShim.permission = 'granted';
                NativeNotifShim.requestPermission = function(cb) {
                    if (window.YetuNativeBridge && typeof window.YetuNativeBridge.requestNotificationPermission === 'function') {
                        window.YetuNativeBridge.requestNotificationPermission();
                    }
                    if (typeof cb === 'function') cb('granted');
                    return Promise.resolve('granted');
                };
                window.Notification = NativeNotifShim;
            } catch (e) {}

            // Sincronizar ativação do interruptor de notificações push no Perfil com a permissão nativa Android
            document.addEventListener('change', function(ev) {
                if (ev.target && ev.target.id === 'toggle-push-alerts' && ev.target.checked) {
                    if (window.YetuNativeBridge && typeof window.YetuNativeBridge.requestNotificationPermission === 'function') {
                        window.YetuNativeBridge.requestNotificationPermission();
                    }
                }
            });
        })();
    """.trimIndent()

    // The guard flag lives on window, so each new document runs the script again. The null
    // callback discards the script's result.
    webView.evaluateJavascript(script, null)
}

/**
 * Abre URIs com segurança, tratando o parsing de intent:// e removendo componente e seletor explícitos.
 */
internal fun openExternalUriSafely(context: Context, uriString: String) {
    // Any failure, such as a malformed intent URI or no matching activity, ends in the toast
    // instead of propagating to the caller.
    try {
        val intent = if (uriString.startsWith("intent://", ignoreCase = true)) {
            Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
        }
        // The BROWSABLE category limits the matches to activities that declare they can be opened
        // from links.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // With both fields cleared, the intent is resolved through intent filters instead of going
        // to a class named in the URI.
        intent.component = null
        intent.selector = null
        // NEW_TASK is required because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    } catch (_: Throwable) {
        Toast.makeText(context, "Não foi encontrada uma aplicação compatível para abrir esta ligação.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Salva ficheiros descarregados diretamente no sistema Download local (MediaStore Downloads),
 * exibindo um toast informativo.
 */
internal fun handleFileDownload(
    context: Context,
    url: String,
    userAgent: String?,
    contentDisposition: String?,
    mimeType: String?
) {
    // Data-URIs em Base64 (PDF ou octet-stream) são guardadas como PDF
    if (url.startsWith("data:application/pdf;base64,", ignoreCase = true) || 
        url.startsWith("data:application/octet-stream;base64,", ignoreCase = true)) {
        
        // Everything after the first "base64," is taken as the payload.
        val base64Data = url.substringAfter("base64,")
        // A millisecond timestamp distinguishes the names of successive saves. Both data-URI types
        // are saved with a .pdf name.
        val fileName = "ZenreTor_Documento_${System.currentTimeMillis()}.pdf"
        try {
            // Invalid Base64 throws, and the catch below turns that into the error toast.
            val decodedBytes = Base64.decode(base64Data, Base64.DEFAULT)
            // From Android Q onward, the file is written through MediaStore Downloads, and older
            // versions write directly to the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    // A pending entry stays hidden from other apps until it is fully written and
                    // unmarked below.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                // If insert returns null, nothing is written and no toast is shown.
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                uri?.let { fileUri ->
                    resolver.openOutputStream(fileUri)?.use { stream ->
                        stream.write(decodedBytes)
                        stream.flush()
                    }
                    // The values are cleared first so the update changes only IS_PENDING, which
                    // publishes the finished file.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(fileUri, values, null, null)
                    Toast.makeText(context, "PDF guardado em Transferências: $fileName", Toast.LENGTH_LONG).show()
                }
            } else {
                // This pre-Q path writes to shared storage directly and needs the legacy storage
                // permission; without it the write throws and the error toast is shown.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                downloadsDir.mkdirs()
                val pdfFile = File(downloadsDir, fileName)
                FileOutputStream(pdfFile).use { stream ->
                    stream.write(decodedBytes)
                    stream.flush()
                }
                // Scanning adds the new file to the media index so file browsers list it.
                MediaScannerConnection.scanFile(context, arrayOf(pdfFile.absolutePath), arrayOf("application/pdf"), null)
                Toast.makeText(context, "PDF guardado em Transferências: $fileName", Toast.LENGTH_LONG).show()
            }
        } catch (_: Throwable) {
            Toast.makeText(context, "Erro ao guardar documento PDF", Toast.LENGTH_SHORT).show()
        }
        // Returning here keeps data URIs from reaching DownloadManager below.
        return
    }

    // Evitar a indexação errônea de blobs/data-uris genéricas na pasta Downloads
    if (url.startsWith("blob:", ignoreCase = true) || url.startsWith("data:", ignoreCase = true)) {
        // Other blob: and data: URLs are not saved here; they get only this notice.
        Toast.makeText(context, "A preparar documento para guardar...", Toast.LENGTH_SHORT).show()
        return
    }

    try {
        // guessFileName derives the name from the Content-Disposition header, the URL and the MIME
        // type.
        var fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        
        // Se o nome do ficheiro não tiver extensão e for PDF, adicionar .pdf
        if (!fileName.contains(".") && mimeType == "application/pdf") {
            fileName += ".pdf"
        }

        val request = DownloadManager.Request(Uri.parse(url))
        
        // Resolver mime type dinâmico
        val resolvedMime = if (mimeType != null) {
            mimeType
        } else {
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/pdf"
        }
        // An empty MIME type from the page is not null, so it reaches this check, and then no type
        // is set on the request.
        if (resolvedMime.isNotBlank()) {
            request.setMimeType(resolvedMime)
        }

        // Herdar os cookies da sessão para descarregar documentos autenticados
        val cookies = CookieManager.getInstance().getCookie(url)
        if (!cookies.isNullOrBlank()) {
            request.addRequestHeader("Cookie", cookies)
        }
        if (!userAgent.isNullOrBlank()) {
            request.addRequestHeader("User-Agent", userAgent)
        }

        request.setDescription("Transferência Yetu Express")
        request.setTitle(fileName)
        // The system notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        
        // Guardar na pasta pública de Transferências
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        // If the download service is unavailable, nothing is enqueued, but the toast below is
        // still shown.
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        downloadManager?.enqueue(request)

        // The toast confirms only that the download was enqueued; the download itself runs later
        // in DownloadManager.
        Toast.makeText(context, "A transferir $fileName para a pasta Transferências...", Toast.LENGTH_SHORT).show()
    } catch (_: Throwable) {
        // Fallback na abertura nativa segura
        openExternalUriSafely(context, url)
    }
}
