/*
 * Handles Firebase Cloud Messaging callbacks: shows incoming notification messages and registers
 * refreshed device tokens in Firestore. In onMessageReceived, a notification payload with a body
 * goes to sendNotification. That method copies the message's data map into the extras of an intent
 * for MainActivity2, wraps the intent in a PendingIntent and posts a notification on one fixed
 * channel. In onNewToken, the token is written as a Firestore document together with the device
 * locale and a server timestamp. ZERO serves as both the PendingIntent request code and the
 * notification ID, so each new notification replaces the one before it.
 */
package com.zenvera.gspathfinder.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.zenvera.gspathfinder.R
import com.zenvera.gspathfinder.activity.MainActivity2
import com.google.firebase.Firebase
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.firestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Locale

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        val data: Map<String, String> = remoteMessage.data
        // Data payloads are only logged here; a data-only message never produces a visible
        // notification.
        if (data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            Log.d(TAG, "Short lived task is done.")
        }

        // Check if message contains a notification payload.
        val notification = remoteMessage.notification
        if (notification != null) {
            Log.d(TAG, "Message Notification Body: " + notification.body)
            val notificationTitle = notification.title
            val notificationBody = notification.body
            // A notification without a body is dropped even if it has a title, while a null title
            // is passed on and shown as no title.
            if (notificationBody != null) {
                sendNotification(notificationTitle, notificationBody, remoteMessage.data)
            }
        }
    }

    /**
     * Called when a new FCM registration token is generated.
     *
     * @param token The new token.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")

        // Runs on every token refresh, so the Firestore record follows the device's current token.
        sendRegistrationTokenToServer(token)
    }

    /**
     * 访问firestore，以token做为文档名写入一个文档（token、平台、语言、国家、时间戳）
     *
     * @param token
     */
    private fun sendRegistrationTokenToServer(token: String) {
        Log.d(TAG, "sendRegistrationTokenToServer($token)")

        val locale = Locale.getDefault()
        val language = locale.language
        val country = locale.country
        // The serverTimestamp value is a placeholder that Firestore fills in with the server's
        // write time, not the device clock.
        var result = hashMapOf<String, Any>(
            "token" to token,
            "platform" to "android",
            "language" to language,
            "country" to country,
            "timestamp" to FieldValue.serverTimestamp()
        )
        // Because the token is the document ID and set replaces the whole document, registering
        // the same token again overwrites its record instead of adding a second one.
        Firebase.firestore.collection("tokens").document(token)
            .set(result)
            .addOnSuccessListener {
                Log.d(TAG, "Refreshed token saved: $token")
            }
            .addOnFailureListener {
                // A failed write is only logged; nothing here retries it.
                Log.d(TAG, "Refreshed token error: ${it.localizedMessage}")
            }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM notification title received.
     * @param messageBody FCM message body received.
     * @param params FCM params of the notification.
     */
    private fun sendNotification(messageTitle: String?, messageBody: String, params: Map<String, String>) {
        val intent = Intent(this, MainActivity2::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // set intent parameters
        val bundle = Bundle()
        // Each data entry becomes a string extra under the same key, so MainActivity2 receives the
        // payload keys unchanged.
        for ((key, value) in params) {
            Log.d(
                TAG,
                "sendNotification() called with: name = $key, value = $value"
            )
            bundle.putString(key, value)
        }
        intent.putExtras(bundle)
        // With the same request code and a matching intent, FLAG_UPDATE_CURRENT swaps in the new
        // extras on the existing PendingIntent. From Android S onward a mutability flag must be
        // given, hence FLAG_IMMUTABLE.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                ZERO,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT
            )
        val channelId = "pathfinder_push_channel"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        notificationBuilder.setSmallIcon(R.drawable.app_icon_mini)
        notificationBuilder.setContentTitle(messageTitle)
        notificationBuilder.setContentText(messageBody)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSound(defaultSoundUri)
        notificationBuilder.setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification posted to an unregistered channel is not
            // shown, so the channel is created before each notify.
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // A fixed ID makes each message replace the previous notification instead of stacking with
        // it.
        notificationManager.notify(ZERO /* ID of notification */, notificationBuilder.build())
    }

    companion object {
        private const val TAG = "MyFirebaseMessagingService"
        /**
         * Shared by the PendingIntent request code and the notification ID in sendNotification.
         */
        const val ZERO = 0
    }
}
