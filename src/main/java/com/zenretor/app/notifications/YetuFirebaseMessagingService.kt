/*
 * Bridges Firebase Cloud Messaging callbacks to YetuNotificationManager: a new token is saved and
 * then synced to the backend with force set, and each message is reduced to title, body, category,
 * route and id before a native notification is shown.
 */
package com.zenretor.app.notifications

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class YetuFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "YetuFCMService"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Novo token FCM emitido pelo dispositivo.")
        YetuNotificationManager.saveFcmToken(applicationContext, token)
        YetuNotificationManager.syncTokenWithBackend(applicationContext, token, force = true)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        val notification = remoteMessage.notification

        // Data keys win over the notification block; a blank data title falls through, and the
        // fixed app name is the last fallback.
        val title = data["title"]?.takeIf { it.isNotBlank() }
            ?: notification?.title
            ?: "Yetu Express"

        // With no text found, the method returns and nothing is shown; only "message" is checked
        // for blankness.
        val body = data["message"]?.takeIf { it.isNotBlank() }
            ?: data["body"]
            ?: notification?.body
            ?: return

        val category = data["category"] ?: "viagens"
        // The first present key wins, and the route may be null.
        val targetRoute = data["target_route"] ?: data["link"] ?: data["route"]
        val externalId = data["notification_id"] ?: remoteMessage.messageId

        YetuNotificationManager.showNativeNotification(
            context = applicationContext,
            title = title,
            message = body,
            category = category,
            rawTargetRoute = targetRoute,
            externalNotificationId = externalId
        )
    }
}
