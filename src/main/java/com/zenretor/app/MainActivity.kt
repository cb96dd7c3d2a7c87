/*
 * Hosts the web portal screen in Compose and connects it to Android features: file uploads through
 * a system chooser that can include a camera capture, notification permission prompts, and deep
 * links carried by launching intents. openFileChooser stores the page's callback and a temporary
 * camera URI, then fileChooserLauncher's result handler decides which URIs to hand back and clears
 * both fields. handleIncomingIntent, called from onCreate and onNewIntent, sets
 * pendingDeepLinkUrl, which the screen receives until onConsumeDeepLink clears it. Notification
 * permission is requested once after a short delay at start and again on demand from the screen.
 */
package com.zenretor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.zenretor.app.config.AppConfig
import com.zenretor.app.navigation.YetuNavigationPolicy
import com.zenretor.app.notifications.YetuNotificationManager
import com.zenretor.app.theme.ZenreTorTheme
import com.zenretor.app.ui.screens.WebPortalScreen
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * At most one request is pending; each stored callback receives one onReceiveValue, from the
     * result handler, a newer request, a launch failure or onDestroy.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the temp file the camera writes into; only createCameraCaptureIntent
     * sets it, and the result handler clears it on every path past the callback check.
     */
    private var cameraPhotoUri: Uri? = null
    /**
     * Once the system prompt has been shown, later non-forced requests take the rationale check
     * instead of prompting again.
     */
    private var hasPromptedNotificationPermission = false
    /**
     * Compose state, so a deep link set from handleIncomingIntent recomposes WebPortalScreen with
     * the new URL.
     */
    private var pendingDeepLinkUrl by mutableStateOf<String?>(null)

    private val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        // Cleared before delivery so a later openFileChooser does not answer this callback a
        // second time.
        filePathCallback = null

        if (callback == null) return@registerForActivityResult

        // Cancelled or failed picks give the page null and discard the prepared camera file.
        if (result.resultCode != Activity.RESULT_OK) {
            callback.onReceiveValue(null)
            // The unused capture file is deleted through its FileProvider URI.
            cameraPhotoUri?.let { contentResolver.delete(it, null, null) }
            cameraPhotoUri = null
            return@registerForActivityResult
        }

        val data = result.data
        val results = mutableListOf<Uri>()

        // A multi-select returns its picks in clipData, while a single pick comes back in
        // data.data; for example three chosen images give itemCount 3 and three URIs.
        if (data != null) {
            val clipData = data.clipData
            if (clipData != null && clipData.itemCount > 0) {
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index)?.uri?.let { results.add(it) }
                }
            } else {
                data.data?.let { results.add(it) }
            }
        }

        // A camera capture writes to EXTRA_OUTPUT and may return no data, so the prepared URI
        // becomes the result.
        if (results.isEmpty()) {
            cameraPhotoUri?.let { results.add(it) }
        }

        // Last fallback lets the WebView's own parser pull URIs from the result.
        if (results.isEmpty()) {
            WebChromeClient.FileChooserParams
                .parseResult(result.resultCode, data)
                ?.let { results.addAll(it) }
        }

        // The temp file is kept only when it was handed to the page.
        cameraPhotoUri?.takeIf { it !in results }?.let { contentResolver.delete(it, null, null) }
        cameraPhotoUri = null
        callback.onReceiveValue(if (results.isNotEmpty()) results.toTypedArray() else null)
    }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            YetuNotificationManager.fetchAndSyncFcmToken(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn edge to edge, under the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // On API 28 and above the window may also extend into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        YetuNotificationManager.createNotificationChannels(this)
        YetuNotificationManager.fetchAndSyncFcmToken(this)
        // The first, non-forced prompt runs on the UI thread 1200 ms after start.
        window.decorView.postDelayed({ requestNotificationPermission() }, 1200)
        // Reading the launching intent before setContent lets the first composition already see
        // any deep link.
        handleIncomingIntent(intent)

        setContent {
            ZenreTorTheme {
                WebPortalScreen(
                    initialUrl = AppConfig.getInitialAuthUrl(),
                    externalDeepLinkUrl = pendingDeepLinkUrl,
                    onConsumeDeepLink = { pendingDeepLinkUrl = null },
                    onOpenFileChooser = ::openFileChooser,
                    onRequestNotificationPermission = { requestNotificationPermission(force = true) }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so getIntent returns the newest intent rather than the launching one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        // The first non-null source wins, in this order; an intent with both a "url" extra and a
        // data URI uses the extra.
        val deepLink = intent.getStringExtra(YetuNotificationManager.EXTRA_NOTIFICATION_TARGET_URL)
            ?: intent.getStringExtra("target_url")
            ?: intent.getStringExtra("url")
            ?: intent.getStringExtra("route")
            ?: intent.dataString

        if (!deepLink.isNullOrBlank()) {
            // The URL goes through the navigation policy before it reaches the screen.
            pendingDeepLinkUrl = YetuNavigationPolicy.sanitizeNotificationTargetUrl(deepLink)
            // The extras and the data URI are removed so they are not read again from this intent.
            intent.removeExtra(YetuNotificationManager.EXTRA_NOTIFICATION_TARGET_URL)
            intent.removeExtra("target_url")
            intent.removeExtra("url")
            intent.removeExtra("route")
            intent.data = null
        }
    }

    internal fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // An earlier unanswered request is resolved with null before it is replaced.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        cameraPhotoUri = null

        return try {
            // Blank accept types are dropped; null params give an empty array.
            val acceptTypes = fileChooserParams?.acceptTypes
                ?.filter { it.isNotBlank() }
                ?.toTypedArray()
                .orEmpty()
            val shouldOfferCamera = acceptTypes.isEmpty() || acceptTypes.any { type ->
                type.startsWith("image/") ||
                    type == "*/*" ||
                    type.endsWith(".jpg", ignoreCase = true) ||
                    type.endsWith(".jpeg", ignoreCase = true) ||
                    type.endsWith(".png", ignoreCase = true)
            }
            val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = if (acceptTypes.size == 1 && acceptTypes[0].contains("/")) {
                    acceptTypes[0]
                } else {
                    "*/*"
                }
                if (acceptTypes.size > 1) {
                    val mimeTypes = acceptTypes.filter { it.contains("/") }.toTypedArray()
                    if (mimeTypes.isNotEmpty()) {
                        putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    }
                }
                if (fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            // createCameraCaptureIntent sets cameraPhotoUri as a side effect, which is why the
            // field is reset above first.
            val initialIntents = buildList {
                if (shouldOfferCamera) {
                    createCameraCaptureIntent()?.let(::add)
                }
            }
            val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, contentIntent)
                putExtra(Intent.EXTRA_TITLE, "Selecionar ficheiro")
                if (initialIntents.isNotEmpty()) {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray())
                }
            }

            // Returning true tells the WebView the callback will be answered by the result
            // handler.
            fileChooserLauncher.launch(chooserIntent)
            true
        } catch (_: Exception) {
            // If building or launching the chooser throws, the page is answered with null and
            // false is returned.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            cameraPhotoUri = null
            false
        }
    }

    /**
     * Creates an empty .jpg under cache/shared_uploads and exposes it through the
     * packageName.fileprovider authority; any failure returns null so the chooser simply omits the
     * camera.
     */
    private fun createCameraCaptureIntent(): Intent? {
        return try {
            val capturesDir = File(cacheDir, "shared_uploads").apply { mkdirs() }
            val photoFile = File.createTempFile(
                "yetu_capture_${System.currentTimeMillis()}_",
                ".jpg",
                capturesDir
            )
            val photoUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                photoFile
            )
            cameraPhotoUri = photoUri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // Lets the camera app write the photo into the URI and read it.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (_: Exception) {
            null
        }
    }

    fun requestNotificationPermission(force: Boolean = false) {
        // Below API 33 there is no runtime notification permission, so only a forced call acts,
        // opening settings when notifications are off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (force && !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                openAppNotificationSettings()
            }
            return
        }

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            // Already granted: the token sync runs with forceSync on every such call.
            YetuNotificationManager.fetchAndSyncFcmToken(this, forceSync = true)
            return
        }

        // A repeated non-forced request opens settings when the system reports no rationale, and
        // otherwise returns without prompting; forced calls skip this and launch the prompt again.
        if (!force && hasPromptedNotificationPermission) {
            val canShowSystemDialog =
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            if (!canShowSystemDialog) openAppNotificationSettings()
            return
        }

        hasPromptedNotificationPermission = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openAppNotificationSettings() {
        // Tries the app's notification settings first, then the app details screen, ignoring a
        // failure of both.
        try {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                }
            )
        } catch (_: Exception) {
            // Fall back to the generic app details screen
            try {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                    }
                )
            } catch (_: Exception) {
            }
        }
    }

    override fun onDestroy() {
        // A request still pending when the activity is destroyed is answered with null.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        super.onDestroy()
    }
}
