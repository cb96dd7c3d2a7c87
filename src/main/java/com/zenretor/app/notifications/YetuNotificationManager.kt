/*
 * Shows push notifications and registers the device's FCM token with the backend.
 * showNativeNotification ensures the channels exist, checks permission, drops repeats of the same
 * message within 3.5 seconds, sanitizes the target route through YetuNavigationPolicy, picks a
 * channel from the category and posts a notification whose tap opens MainActivity with the URL and
 * id as extras. For tokens, fetchAndSyncFcmToken saves the Firebase token and passes it to
 * syncTokenWithBackend, which posts it only while the WebView holds a session cookie and the token
 * differs from the last one synced. Shared state is the signature cache, the lazily built HTTP
 * client and one SharedPreferences file.
 */
package com.zenretor.app.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.zenretor.app.MainActivity
import com.zenretor.app.R
import com.zenretor.app.config.AppConfig
import com.zenretor.app.navigation.YetuNavigationPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * YetuNotificationManager: Gere canais nativos Android (Oreo+), verificação de POST_NOTIFICATIONS
 * no Android 13+, persistência local de tokens FCM e apresentação de push com PendingIntent seguro.
 */
object YetuNotificationManager {
  private const val TAG = "YetuNotifications"
  private const val PREFS_NAME = "yetu_push_prefs"
  /**
   * The current token from Firebase; the last-synced key is written only after a successful POST,
   * and comparing the two decides whether another sync is needed.
   */
  private const val KEY_FCM_TOKEN = "fcm_token"
  private const val KEY_LAST_SYNCED_TOKEN = "last_synced_fcm_token"

  // IDs dos canais de notificações
  const val CHANNEL_TRIPS = "yetu_trips_channel" // Canal de Viagens, Check-in e Bilhetes (Prioridade Alta)
  const val CHANNEL_ORDERS = "yetu_orders_channel" // Canal de Logística de Encomendas e Mercadorias (Prioridade Alta)
  const val CHANNEL_PROMOS = "yetu_promos_channel" // Canal de Anúncios, Promoções e Notícias (Prioridade Padrão)

  /**
   * Extra keys on the click Intent, carrying the sanitized target URL and the integer notification
   * id.
   */
  const val EXTRA_NOTIFICATION_TARGET_URL = "extra_notification_target_url"
  const val EXTRA_NOTIFICATION_ID = "extra_notification_id"

  // Cache LRU (máx. 50) de assinaturas de mensagens recentes para anti-duplicação
  private val recentMessageSignatures = Collections.synchronizedMap(object : LinkedHashMap<String, Long>(20, 0.75f, true) {
    // With access order on, each read refreshes an entry, so inserting a 51st signature evicts the
    // least recently touched one; the initial capacity of 20 only sizes the table.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean {
      return size > 50
    }
  })

  /**
   * Built on the first sync and reused by all later ones, with 10-second connect, read and write
   * timeouts.
   */
  private val httpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .writeTimeout(10, TimeUnit.SECONDS)
      .build()
  }

  /**
   * Cria canais separados para as diferentes categorias de notificações.
   */
  fun createNotificationChannels(context: Context) {
    // Channels exist only on API 26 and up; below that the channel id given to the builders is
    // ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

      // 1. Viagens e Bilhetes
      val tripsChannel = NotificationChannel(
        CHANNEL_TRIPS,
        "Viagens e Bilhetes",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Confirmações de bilhetes, check-in de embarque e horários de partida"
        enableVibration(true)
        // Private visibility hides trip and order content on the lock screen, where the public
        // version built in showNativeNotification is shown instead; promos at 104 are shown in
        // full.
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      }

      // 2. Encomendas e Carga
      val ordersChannel = NotificationChannel(
        CHANNEL_ORDERS,
        "Encomendas e Cargas",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Atualizações de despacho, rastreio e entrega de mercadorias"
        enableVibration(true)
        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      }

      // 3. Promoções e Avisos
      val promosChannel = NotificationChannel(
        CHANNEL_PROMOS,
        "Avisos e Promoções",
        NotificationManager.IMPORTANCE_DEFAULT
      ).apply {
        description = "Novas rotas, descontos em hotéis e comunicados Yetu Express"
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }

      // Re-creating channels with existing ids is allowed, so this can run on every notification;
      // Android keeps the user's importance setting for channels that already exist.
      nm.createNotificationChannels(listOf(tripsChannel, ordersChannel, promosChannel))
    }
  }

  /**
   * Avaliação retroativa e compatível das permissões POST_NOTIFICATIONS.
   */
  fun hasNotificationPermission(context: Context): Boolean {
    // From API 33 the runtime permission decides; before that only the user's app-level
    // notification toggle is checked.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
      NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
  }

  /**
   * Apresenta a notificação em background com PendingIntent seguro e anti-duplicação local.
   */
  fun showNativeNotification(
    context: Context,
    title: String,
    message: String,
    category: String = "viagens",
    rawTargetRoute: String? = null,
    externalNotificationId: String? = null
  ) {
    // Called on each show so the channel exists even if startup code never created it.
    createNotificationChannels(context)

    if (!hasNotificationPermission(context)) {
      Log.d(TAG, "Permissão POST_NOTIFICATIONS ainda não concedida; notificação ignorada.")
      return
    }

    // 0. Proteção Anti-Duplicação Local (Aguarda um intervalo mínimo de 3.5 segundos para mensagens iguais)
    val signatureKey = "${externalNotificationId ?: ""}|${title.trim()}|${message.trim()}"
    // For a null id, title "Bilhete" and message "Ok", the key is "|Bilhete|Ok"; a new key reads
    // lastTime 0, so the gap is always at least 3500 and it passes.
    val currentTime = System.currentTimeMillis()
    // Locking on the synchronized wrapper makes the read, compare and write one atomic step across
    // threads, and covers the reordering that the access-ordered get causes.
    synchronized(recentMessageSignatures) {
      val lastTime = recentMessageSignatures[signatureKey] ?: 0L
      if (currentTime - lastTime < 3500L) {
        Log.d(TAG, "Notificação duplicada ignorada (intervalo curto).")
        return
      }
      // The time is stored before posting, so the 3.5-second window applies even if the later
      // notify fails.
      recentMessageSignatures[signatureKey] = currentTime
    }

    // 1. Validar rota alvo através da política de navegação
    val safeTargetUrl = YetuNavigationPolicy.sanitizeNotificationTargetUrl(rawTargetRoute, hasSessionCookie())

    // 2. Selecionar canal nativo correspondente
    val targetChannelId = when (category.lowercase(Locale.ROOT)) {
      "frete", "cargo", "encomendas" -> CHANNEL_ORDERS
      "promo", "promocoes" -> CHANNEL_PROMOS
      else -> CHANNEL_TRIPS
    }

    // A given external id always yields the same notifId, so a repeat replaces the earlier
    // notification; without one, the hashes are summed with the current millis mod 10000 (0 to
    // 9999), wrapping on Int overflow.
    val notifId = externalNotificationId?.hashCode() ?: (title.hashCode() * 31 + message.hashCode() + (System.currentTimeMillis() % 10000).toInt())

    // 3. Montar Intent de clique retrocompatível, protegido por IMMUTABLE
    val intent = Intent(context, MainActivity::class.java).apply {
      // If MainActivity is already on top, the Intent goes to that instance rather than a new one;
      // otherwise activities above it are cleared.
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra(EXTRA_NOTIFICATION_TARGET_URL, safeTargetUrl)
      putExtra(EXTRA_NOTIFICATION_ID, notifId)
    }

    // Using notifId as the request code keeps each notification's PendingIntent separate, since
    // FLAG_UPDATE_CURRENT would otherwise overwrite the extras of a matching one; a mutability
    // flag is required from API 31.
    val pendingIntent = PendingIntent.getActivity(
      context,
      notifId,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // 4. Construir notificação pública (versão mostrada no ecrã de bloqueio)
    val publicNotification = NotificationCompat.Builder(context, targetChannelId)
      .setSmallIcon(R.drawable.ic_yetu_logo)
      .setContentTitle("Yetu Express")
      .setContentText("Tem uma nova atualização na sua conta.")
      .setColor(ContextCompat.getColor(context, R.color.yetu_orange_primary))
      .build()

    // 5. Construir a notificação privada com estilo expandido
    val notification = NotificationCompat.Builder(context, targetChannelId)
      .setSmallIcon(R.drawable.ic_yetu_logo)
      .setContentTitle(title)
      .setContentText(message)
      .setStyle(NotificationCompat.BigTextStyle().bigText(message))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(publicNotification)
      .setColor(ContextCompat.getColor(context, R.color.yetu_orange_primary))
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build()

    // Permission can be revoked between the check above and this call, in which case notify throws
    // SecurityException.
    try {
      NotificationManagerCompat.from(context).notify(notifId, notification)
    } catch (e: SecurityException) {
      Log.w(TAG, "Sem permissão para apresentar notificação: ${e.message}")
    }
  }

  /**
   * Grava o token localmente.
   */
  fun saveFcmToken(context: Context, token: String) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit().putString(KEY_FCM_TOKEN, token.trim()).apply()
  }

  /**
   * Recupera o FCM Token em cache.
   */
  fun getSavedFcmToken(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Returns an empty string when nothing is saved, which makes syncTokenWithBackend's default
    // token return early at its blank check.
    return prefs.getString(KEY_FCM_TOKEN, "") ?: ""
  }

  /**
   * Recupera FCM token do Firebase, guarda-o localmente e sincroniza-o com o backend.
   */
  fun fetchAndSyncFcmToken(context: Context, forceSync: Boolean = false) {
    // The application context keeps the asynchronous listener from holding on to the caller's
    // Activity.
    val appContext = context.applicationContext
    try {
      // getInstance throws IllegalStateException when Firebase is not initialized, caught below;
      // the listener runs later, after the task completes.
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (!task.isSuccessful) {
          Log.d(TAG, "FCM Token indisponível (verificar google-services.json).")
          return@addOnCompleteListener
        }

        // A null or blank result is neither saved nor synced.
        val token = task.result?.trim().orEmpty()
        if (token.isNotEmpty()) {
          saveFcmToken(appContext, token)
          syncTokenWithBackend(appContext, token, forceSync)
        }
      }
    } catch (e: IllegalStateException) {
      Log.d(TAG, "Firebase ainda não inicializado; aguarda configuração google-services.json.")
    } catch (t: Throwable) {
      Log.w(TAG, "Aviso ao inicializar token FCM: ${t.message}")
    }
  }

  /**
   * Sincronização do token FCM com o backend PHP.
   */
  fun syncTokenWithBackend(
    context: Context,
    token: String = getSavedFcmToken(context),
    force: Boolean = false
  ) {
    // Both guards return silently, so a token obtained before login is only saved locally and must
    // be synced again once a session cookie exists.
    if (token.isBlank()) return

    // Exigir sessão ativa no WebView
    if (!hasSessionCookie()) return

    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val lastSynced = prefs.getString(KEY_LAST_SYNCED_TOKEN, "")
    // An unchanged token is not resent unless force is true.
    if (!force && lastSynced == token) {
      return
    }

    val endpoint = AppConfig.getUserApiUrl("notifications.php")
    val baseUrl = AppConfig.getActiveBaseUrl()

    // Obter Cookies de forma segura
    val cookieHeader = try {
      // Any failure reading cookies, such as WebView being unavailable, counts as having no
      // cookie.
      CookieManager.getInstance().getCookie(baseUrl).orEmpty()
    } catch (ignored: Throwable) {
      ""
    }

    if (cookieHeader.isBlank()) {
      return
    }

    // Each call launches its own IO coroutine that no one cancels; the checks above run on the
    // caller's thread.
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val payload = JSONObject().apply {
          put("action", "register_fcm_token")
          put("fcm_token", token)
          put("platform", "android")
          put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
          put("app_version", "2.0.0")
        }

        // Sends the WebView's cookies with Origin and Referer set from the base URL, so the
        // request carries the same session as the WebView.
        val request = Request.Builder()
          .url(endpoint)
          .addHeader("Cookie", cookieHeader)
          .addHeader("Origin", baseUrl)
          .addHeader("Referer", "$baseUrl/user/inicio")
          .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
          .build()

        // use closes the response; only a 2xx marks the token as synced, so any failure leaves the
        // old value and a later call retries.
        httpClient.newCall(request).execute().use { response ->
          if (response.isSuccessful) {
            prefs.edit().putString(KEY_LAST_SYNCED_TOKEN, token).apply()
          }
        }
      } catch (t: Throwable) {
        // Network and JSON errors are only logged, and the token stays unsynced.
        Log.d(TAG, "Sincronização de token FCM adiada: ${t.message}")
      }
    }
  }

  /**
   * Avaliação silenciosa das sessões guardadas do WebView.
   */
  fun hasSessionCookie(environmentMode: AppConfig.EnvironmentMode = AppConfig.activeEnvironment): Boolean {
    // Both the base and the home URL are checked because cookies may be path-scoped; a session
    // counts if either carries a yetu_token or PHPSESSID entry, found by substring match, and any
    // exception yields false.
    return try {
      val cookieManager = CookieManager.getInstance()
      val baseUrl = AppConfig.getActiveBaseUrl(environmentMode)
      val homeUrl = AppConfig.getAuthenticatedHomeUrl(environmentMode)
      
      val baseSession = cookieManager.getCookie(baseUrl).orEmpty()
      val homeSession = cookieManager.getCookie(homeUrl).orEmpty()
      
      baseSession.contains("yetu_token=") || 
      homeSession.contains("yetu_token=") || 
      baseSession.contains("PHPSESSID=") || 
      homeSession.contains("PHPSESSID=")
    } catch (ignored: Throwable) {
      false
    }
  }
}
