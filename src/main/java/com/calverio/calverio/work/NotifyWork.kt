/*
 * Runs when WorkManager fires the scheduled job. It makes sure the channel exists, builds a
 * notification whose tap restarts MainActivity in a fresh task, and posts it. Because the id comes
 * from the work's input data, a later run with the same id replaces the earlier notification
 * instead of adding a second one.
 */
package com.calverio.calverio.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.calverio.calverio.MainActivity
import com.calverio.calverio.R

/**
 * The daily notification that Notificacao schedules. It is posted under the id in the input
 * ("appName_notification_id"), and tapping it opens MainActivity.
 */
class NotifyWork(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Without the key in the input, the id defaults to 0.
        val id = inputData.getInt("appName_notification_id", 0)
        val context = applicationContext
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating one again with the same id only updates its
        // name, so every run can do this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.notificacao_canal), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = Intent(context, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK drops whatever activities the app had open, so a tap
        // always lands on a fresh MainActivity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Android 12 and later require an explicit mutability flag. Request code 0 with the same
        // intent makes each run reuse one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notificacao_texto))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(id, notification)
        return Result.success()
    }

    companion object {
        /**
         * The system keeps a channel by its id, so changing this string creates a new channel
         * rather than renaming the old one.
         */
        const val CHANNEL_ID = "appName_notification_channel"
    }
}
