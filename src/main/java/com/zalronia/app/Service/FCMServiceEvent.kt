/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification part into a local
 * notification that reopens MainActivity. An optional non-blank delivery_message_id from the data
 * payload goes two ways: it is reported as RECEIVED through the companion's reportStatus, and it
 * rides along as an extra on the launch intent. Messages without a notification part only have
 * their sender logged.
 */
package com.zalronia.app.Service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.apo388.app.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalronia.app.MainActivity

class FCMServiceEvent : FirebaseMessagingService() {
    val tag = "FirebaseMessagingService"

    @SuppressLint("LongLogTag")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.from?.let { Log.d(tag, "FCM Received from: $it") }
        // Blank ids are turned into null, so an empty value produces neither a receipt nor an
        // intent extra.
        val deliveryId = remoteMessage.data["delivery_message_id"]
            ?.takeIf { it.isNotBlank() }
        remoteMessage.notification?.apply {
            Log.d(this@FCMServiceEvent.tag, "Notification Received: $title")
            // The receipt is sent before the notification is built, and reportStatus starts its
            // own thread, so this call returns without waiting for it.
            deliveryId?.let { DeliveryReceipt.reportStatus(this@FCMServiceEvent, it, "RECEIVED") }
            // Title
            val title = remoteMessage.notification?.title
            // Content
            val msg = remoteMessage.notification?.body

            val intent = Intent(this@FCMServiceEvent, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                deliveryId?.let { putExtra("delivery_message_id", it) }
            }
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The request code is the current time truncated to Int, so separate messages usually
            // get distinct PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when codes
            // collide, and FLAG_IMMUTABLE is required when targeting Android 12 and later.
            val pendingIntent = PendingIntent.getActivity(
                this@FCMServiceEvent,
                System.currentTimeMillis().toInt(),
                intent,
                pendingFlags
            )

            val channelId = "notification"
            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder =
                NotificationCompat.Builder(this@FCMServiceEvent, channelId)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentIntent(pendingIntent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Channels exist only from API 26. Creating a channel with an existing id does not
            // change its importance, so in effect only the first call sets it up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel(channelId, "Notification", importance)
                mChannel.setShowBadge(true)
                notificationManager.createNotificationChannel(mChannel)
            }

            // A fixed id means each new message replaces the notification already shown instead of
            // stacking beside it.
            notificationManager.notify(234, notificationBuilder.build())
        }
    }
    companion object DeliveryReceipt {
        @JvmField val defaultCode = 0

        /**
         * Each call starts a separate thread with no queue, retry or result returned to the
         * caller.
         */
        fun reportStatus(ctx: Context, messageId: String, status: String) {
            Thread(DeliveryReceiptTask(ctx, status, messageId)).start()
        }
    }
}
