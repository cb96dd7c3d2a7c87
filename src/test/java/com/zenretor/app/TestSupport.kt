/*
 * Shared helpers for the Robolectric tests: resetting app-wide state, launching MainActivity and
 * draining its main looper, finding the portal WebView in the view tree, and building fake
 * WebResourceRequests to feed to the WebView clients. Tests call resetAppState, then
 * launchMainActivity, then portalWebView, in that order.
 */
package com.zenretor.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.zenretor.app.config.AppConfig
import com.zenretor.app.navigation.YetuNavigationPolicy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** App-wide state that outlives one test (objects, cookies) back to a fresh start. */
fun resetAppState() {
    // Production is the baseline every test expects; a test that switches to the dev server would
    // otherwise leave later tests loading dev URLs.
    AppConfig.activeEnvironment = AppConfig.EnvironmentMode.PRODUCTION
    YetuNavigationPolicy.resetLoopGuard()
    CookieManager.getInstance().removeAllCookies(null)
}

fun mainActivityIntent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

/** Starts MainActivity as Android does (create, start, resume) and runs what it posted. */
fun launchMainActivity(intent: Intent = mainActivityIntent()): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idleMain()
    return controller
}

/** Runs the main looper's due work and a few frames, so Compose recomposes and runs its effects. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** The portal WebView that WebPortalScreen's AndroidView created. */
fun MainActivity.portalWebView(): WebView = findWebView(window.decorView) ?: error("no WebView")

/**
 * Searches depth-first in child order and returns the first WebView found, so a popup WebView in
 * another window is found only when the search starts from that window's decor view.
 */
fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/**
 * Builds a GET with a user gesture, no headers and no redirect; passing mainFrame=false models a
 * subresource request.
 */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
