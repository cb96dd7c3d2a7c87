package com.zenretor.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Android does (create, start, resume) and runs what it posted. */
fun launchMainActivity(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idleMain()
    return controller
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** The portal WebView that WebPortalScreen's AndroidView created. */
fun MainActivity.portalWebView(): WebView = findWebView(window.decorView) ?: error("no WebView")

private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}
