/*
 * Exposes methods to page script in a WebView and turns them into native actions: notification
 * permission and push token sync, local notifications, in-app navigation, login cookies, sharing,
 * printing, downloads and saving base64 PDFs. Every exposed method except the three constant
 * getters first calls isTrustedOrigin and returns quietly when the page is not on an internal
 * host. Script calls arrive on a bridge thread, so inputs are trimmed and capped there and the
 * real work is posted to mainHandler to run on the UI thread. Several posted blocks catch every
 * Throwable and carry on silently, while the two file-saving paths report failure with a toast.
 */
package com.zenretor.app.bridge

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.zenretor.app.config.AppConfig
import com.zenretor.app.navigation.YetuNavigationPolicy
import com.zenretor.app.notifications.YetuNotificationManager
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.Locale

/**
 * Holds callbacks instead of the WebView itself, so the page, its URL, permission prompts and
 * navigation are resolved by the host at the moment each call runs.
 */
class YetuNativeBridge(
    private val context: Context,
    private val webViewProvider: () -> WebView?,
    private val currentUrlProvider: () -> String?,
    private val onRequestNotificationPermission: () -> Unit,
    private val onNavigateInternalUrl: (String) -> Unit
) {
    /**
     * Each posted block runs later on the UI thread, so a bridge method returns before its action
     * happens and cannot hand a result back to the script.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * On the UI thread, uses the live WebView URL first and falls back to the provider when it is
     * null or blank. Page script calls arrive on the bridge thread, where WebView methods throw, so
     * there the provider's URL is used. An empty URL, or one URI cannot parse, counts as untrusted.
     */
    private fun isTrustedOrigin(): Boolean {
        val liveWebView = webViewProvider().takeIf { Looper.myLooper() == Looper.getMainLooper() }
        val rawUrl = liveWebView?.url?.trim()?.takeIf { it.isNotEmpty() }
            ?: currentUrlProvider()?.trim().orEmpty()

        if (rawUrl.isEmpty()) return false

        return try {
            val host = URI(rawUrl).host?.lowercase(Locale.ROOT)?.trim()
            AppConfig.isInternalHost(host)
        } catch (_: Throwable) {
            false
        }
    }

    @JavascriptInterface
    fun isNativeApp(): Boolean {
        return true
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        // Fixed string, not read from the package info, so it stays the same whatever build is
        // installed.
        return "2.0.0"
    }

    @JavascriptInterface
    fun getPlatform(): String {
        return "android"
    }

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean {
        // Gives false, not an error, for an untrusted page, so script cannot tell a refusal from a
        // denied permission.
        if (!isTrustedOrigin()) return false
        return YetuNotificationManager.hasNotificationPermission(context)
    }

    @JavascriptInterface
    fun requestNotificationPermission() {
        if (!isTrustedOrigin()) return
        // The prompt callback runs first and the token sync starts as soon as it returns, without
        // waiting for the user's answer.
        mainHandler.post {
            onRequestNotificationPermission()
            YetuNotificationManager.fetchAndSyncFcmToken(context, true)
        }
    }

    @JavascriptInterface
    fun syncPushToken() {
        if (!isTrustedOrigin()) return
        mainHandler.post {
            YetuNotificationManager.fetchAndSyncFcmToken(context, true)
        }
    }

    @JavascriptInterface
    fun showNativeNotification(title: String?, message: String?, category: String?, targetRoute: String?) {
        if (!isTrustedOrigin()) return
        // Title is capped at 120 characters and defaults when empty; a body of only whitespace
        // trims to empty and ends the call before anything is posted.
        val safeTitle = title?.trim()?.take(120).orEmpty().ifEmpty { "Yetu Express" }
        val safeBody = message?.trim()?.take(500).orEmpty()
        if (safeBody.isEmpty()) return
        // Lowercasing with Locale.ROOT makes "VIAGENS" and "Viagens" the same channel id on every
        // device locale; an empty category gives "viagens".
        val safeChannel = category?.trim()?.lowercase(Locale.ROOT).orEmpty().ifEmpty { "viagens" }

        mainHandler.post {
            // Permission is checked again on the UI thread; when missing, the prompt is raised but
            // the notification is still handed over in the same block.
            if (!YetuNotificationManager.hasNotificationPermission(context)) {
                onRequestNotificationPermission()
            }
            YetuNotificationManager.showNativeNotification(
                context,
                safeTitle,
                safeBody,
                safeChannel,
                targetRoute,
                null
            )
        }
    }

    @JavascriptInterface
    fun openInternalRoute(route: String?) {
        if (!isTrustedOrigin()) return
        if (route.isNullOrBlank()) return
        // Sanitizing happens on the bridge thread before posting, with the current session-cookie
        // state as the second argument; only the returned URL reaches the navigation callback.
        val safeUrl = YetuNavigationPolicy.sanitizeNotificationTargetUrl(route.trim(), YetuNotificationManager.hasSessionCookie())
        mainHandler.post {
            onNavigateInternalUrl(safeUrl)
        }
    }

    @JavascriptInterface
    fun onLoginSuccess(token: String?, role: String?, targetRoute: String?) {
        if (!isTrustedOrigin()) return
        if (token.isNullOrBlank()) return

        val cleanToken = token.trim()
        mainHandler.post {
            // 1. Injeta o cookie de sessao yetu_token
            try {
                val cookieManager = CookieManager.getInstance()
                val activeBase = AppConfig.getActiveBaseUrl()
                val isHttps = activeBase.startsWith("https://", ignoreCase = true)
                val secureFlag = if (isHttps) "; Secure" else ""
                cookieManager.setAcceptCookie(true)
                // The cookie lasts 86400 seconds, one day; Secure is added only for an https base,
                // since a Secure cookie is not sent over plain http.
                cookieManager.setCookie(activeBase, "yetu_token=$cleanToken; path=/; max-age=86400$secureFlag; SameSite=Lax")
                // The same cookie is also set against the authenticated home URL, so it is present
                // there even if that URL differs from the base.
                cookieManager.setCookie(AppConfig.getAuthenticatedHomeUrl(), "yetu_token=$cleanToken; path=/; max-age=86400$secureFlag; SameSite=Lax")
                // Writes the cookie store to storage now, so the session is kept even if the app
                // is stopped right after login.
                cookieManager.flush()
            } catch (_: Throwable) {
            }

            // 2. Sincroniza de imediato as permissões e registo FCM no android
            try {
                // Has its own try so a failing prompt or sync still lets the navigation step below
                // run.
                onRequestNotificationPermission()
                YetuNotificationManager.fetchAndSyncFcmToken(context, true)
            } catch (_: Throwable) {
            }

            // 3. Navega de imediato para a rota seleccionada ou home
            val destinationUrl = if (!targetRoute.isNullOrBlank()) targetRoute else AppConfig.getAuthenticatedHomeUrl()
            // Passes true for the session flag because the cookie was just set, unlike
            // openInternalRoute, which asks hasSessionCookie.
            val safeDestinationUrl = YetuNavigationPolicy.sanitizeNotificationTargetUrl(destinationUrl, true)
            onNavigateInternalUrl(safeDestinationUrl)
        }
    }

    @JavascriptInterface
    fun shareContent(title: String?, text: String?, url: String?) {
        if (!isTrustedOrigin()) return

        val safeTitle = title?.trim()?.take(120).orEmpty().ifEmpty { "Yetu Express" }
        val safeText = text?.trim()?.take(1000).orEmpty()
        val safeUrl = url?.trim()?.take(500).orEmpty()

        // Empty parts are dropped before joining with a newline: text "Hi" and an empty url give
        // "Hi"; both empty ends the call.
        val payload = listOf(safeText, safeUrl)
            .filter { it.isNotEmpty() }
            .joinToString("\n")

        if (payload.isEmpty()) return

        mainHandler.post {
            try {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, safeTitle)
                    putExtra(Intent.EXTRA_TEXT, payload)
                }
                val chooser = Intent.createChooser(shareIntent, safeTitle).apply {
                    // NEW_TASK is needed because the chooser is started from a Context that may
                    // not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(chooser)
            } catch (_: Throwable) {
                // no-op
            }
        }
    }

    @JavascriptInterface
    fun printCurrentPage(jobTitle: String?) {
        if (!isTrustedOrigin()) return
        mainHandler.post {
            // The WebView is looked up when the block runs; if there is none the print job is
            // dropped without notice.
            val targetWebView = webViewProvider() ?: return@post
            try {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return@post
                val jobName = jobTitle?.trim()?.takeIf { it.isNotEmpty() } ?: "ZenreTor_Comprovativo"
                val adapter = targetWebView.createPrintDocumentAdapter(jobName)
                // ISO A4 is only the initial paper size offered to the print dialog.
                printManager.print(jobName, adapter, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
            } catch (_: Throwable) {
            }
        }
    }

    @JavascriptInterface
    fun downloadFile(url: String?, fileName: String?) {
        if (!isTrustedOrigin()) return
        if (url.isNullOrBlank()) return

        mainHandler.post {
            try {
                val cleanUrl = url.trim()
                // A supplied file name wins over one guessed from the URL.
                val guessedName = fileName?.trim()?.takeIf { it.isNotEmpty() }
                    ?: URLUtil.guessFileName(cleanUrl, null, null)

                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                val request = DownloadManager.Request(Uri.parse(cleanUrl))

                val extension = MimeTypeMap.getFileExtensionFromUrl(cleanUrl)
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/pdf"
                request.setMimeType(mimeType)

                // Injeta os cookies da sessão no pedido de download
                val cookieManager = CookieManager.getInstance()
                // DownloadManager fetches over its own connection, so the WebView's cookies for
                // this URL are copied in to send the session with it.
                val cookie = cookieManager.getCookie(cleanUrl)
                if (!cookie.isNullOrBlank()) {
                    request.addRequestHeader("Cookie", cookie)
                }

                request.setTitle(guessedName)
                request.setDescription("Transferência Yetu Express")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                val publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // require throws when the name escapes Downloads after canonicalizing, such as
                // "../x.pdf"; the catch turns that into the error toast and nothing is enqueued.
                require(isInsideDirectory(publicDownloadsDir, File(publicDownloadsDir, guessedName)))
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessedName)

                downloadManager?.enqueue(request)
                Toast.makeText(context, "A transferir $guessedName...", Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {
                Toast.makeText(context, "Erro ao iniciar transferência", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @JavascriptInterface
    fun saveBase64Pdf(base64Data: String?, fileName: String?) {
        if (!isTrustedOrigin()) return
        if (base64Data.isNullOrBlank()) return

        mainHandler.post {
            try {
                // "receipt" becomes "receipt.pdf", a blank name gives the default, and "a.PDF" is
                // kept since the suffix check ignores case.
                val cleanName = (fileName?.trim()?.takeIf { it.isNotEmpty() } ?: "ZenreTor_Documento.pdf")
                    .let {
                        if (!it.endsWith(".pdf", ignoreCase = true)) "$it.pdf" else it
                    }

                // Removes a data-URL prefix such as "data:application/pdf;base64,"; without that
                // marker the whole string is decoded, and malformed input throws into the error
                // toast.
                val rawBase64 = base64Data.substringAfter("base64,")
                val decodedBytes = Base64.decode(rawBase64, Base64.DEFAULT)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Guardar via MediaStore para Android 10+
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, cleanName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        // While IS_PENDING is 1 the entry stays hidden from other apps; it is set
                        // to 0 only after the bytes are written.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val resolver = context.contentResolver
                    // A null uri from insert skips writing, the toast and the viewer, with no
                    // message shown.
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    if (uri != null) {
                        resolver.openOutputStream(uri)?.use { out ->
                            out.write(decodedBytes)
                            out.flush()
                        }
                        contentValues.clear()
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        resolver.update(uri, contentValues, null, null)

                        Toast.makeText(context, "PDF guardado em Transferências: $cleanName", Toast.LENGTH_LONG).show()

                        // Abrir o PDF imediatamente através de um ACTION_VIEW
                        openPdfUri(context, uri)
                    }
                } else {
                    // Compatibilidade para Android 9 ou inferior
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    downloadsDir.mkdirs()
                    val targetFile = File(downloadsDir, cleanName)
                    // Same guard as in downloadFile: a name that resolves outside Downloads throws
                    // before any file is opened.
                    require(isInsideDirectory(downloadsDir, targetFile))
                    FileOutputStream(targetFile).use { out ->
                        out.write(decodedBytes)
                        out.flush()
                    }
                    // Registers the new file with the media index so it is listed in the Downloads
                    // folder on these versions.
                    MediaScannerConnection.scanFile(context, arrayOf(targetFile.absolutePath), arrayOf("application/pdf"), null)
                    Toast.makeText(context, "PDF guardado em Transferências: $cleanName", Toast.LENGTH_LONG).show()

                    // A file:// URI handed to another app throws on Android 7+, so the viewer gets
                    // a FileProvider content URI.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", targetFile)
                    openPdfUri(context, uri)
                }
            } catch (_: Throwable) {
                Toast.makeText(context, "Erro ao guardar documento PDF", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun isInsideDirectory(dir: File, file: File): Boolean {
        // The trailing separator stops a sibling such as "/Download2/x" from matching base
        // "/Download"; canonicalPath resolves ".." and links before the comparison.
        val basePath = dir.canonicalPath.trimEnd(File.separatorChar) + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    private fun openPdfUri(ctx: Context, uri: Uri) {
        try {
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // Grants the viewer read access to a content URI it could not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Having no PDF viewer makes startActivity throw; it is caught here so the saved file
            // and its toast stand.
            ctx.startActivity(openIntent)
        } catch (_: Throwable) {
            // Ignora falhas ao abrir o visualizador
        }
    }
}
