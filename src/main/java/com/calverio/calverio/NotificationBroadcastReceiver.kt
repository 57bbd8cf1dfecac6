/*
 * Handles the player notification's action broadcasts. When PlayerActivity is visible, each action
 * clicks the matching button in that activity; when it is not, the app's notifications are
 * cleared. Dismissal stops playback through PlayerActivity and also stops this receiver's own
 * player if one was set. The private helpers build a single concatenated source from audioItems
 * and start playback, and they need playerView, audioItems and exoPlayer assigned before use.
 */
package com.calverio.calverio

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import java.util.ArrayList

class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or an action not listed below matches no branch, so nothing happens.
        when (intent?.action) {
            ACTION_PREV -> {
                // The flag is read from PlayerActivity's companion, not from the isActivityVisible
                // declared in this class's companion.
                val activityVisible  = PlayerActivity.isActivityVisible
                if (activityVisible) {
                    Log.d("Testes - NotificationBroadcastReceiver", "Previous button clicked")
                    val activity = PlayerActivity.getInstance1()
                    // performClick runs whatever click listener the activity set on the button, so
                    // a notification tap has the same effect as tapping the button on screen.
                    activity.findViewById<ImageView>(R.id.prev_button).performClick()
                } else {
                    // With no visible player screen, the action is not carried out; the media
                    // notification and every other notification this app has posted are removed
                    // instead.
                    val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(MEDIA_NOTIFICATION_ID)
                    notificationManager.cancelAll()
                    notificationManager.cancel(MEDIA_NOTIFICATION_ID)
                }
            }

            ACTION_PLAY -> {
                val activityVisible  = PlayerActivity.isActivityVisible
                if (activityVisible) {
                    Log.d("Testes - NotificationBroadcastReceiver", "1 Play button clicked")
                    val activity = PlayerActivity.getInstance1()
                    // Play and pause are two separate views in the activity, so each action clicks
                    // its own button rather than toggling one.
                    val view: ImageView = activity.findViewById<ImageView>(R.id.play_button)
                    Log.d("Testes - NotificationBroadcastReceiver", "2 Play button clicked")
                    view.performClick()
                    Log.d("Testes - NotificationBroadcastReceiver", "3 Play button clicked")
                } else {
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(MEDIA_NOTIFICATION_ID)
            notificationManager.cancelAll()
            notificationManager.cancel(MEDIA_NOTIFICATION_ID)
                }
            }

            ACTION_PAUSE -> {
                val activityVisible  = PlayerActivity.isActivityVisible
                if (activityVisible) {
                    Log.d("Testes - NotificationBroadcastReceiver", "pause button clicked")
                    val activity = PlayerActivity.getInstance1()
                    val view: ImageView = activity.findViewById<ImageView>(R.id.pause_button)
                    view.performClick()
                } else {
                    val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(MEDIA_NOTIFICATION_ID)
                    notificationManager.cancelAll()
                    notificationManager.cancel(MEDIA_NOTIFICATION_ID)
                }
            }

            ACTION_NEXT -> {
                val activityVisible  = PlayerActivity.isActivityVisible
                if (activityVisible) {
                    Log.d("Testes - NotificationBroadcastReceiver", "Next button clicked")
                    val activity = PlayerActivity.getInstance1()
                    activity.findViewById<ImageView>(R.id.next_button).performClick()
                } else {
                    val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(MEDIA_NOTIFICATION_ID)
                    notificationManager.cancelAll()
                    notificationManager.cancel(MEDIA_NOTIFICATION_ID)
                }
            }

            ACTION_DISMISS_NOTIFICATION -> {
                PlayerActivity.stopPlayer()
                // exoPlayer is lateinit and is not assigned anywhere in the code shown, so stop()
                // is called only after checking it was set; otherwise the access would throw.
                if (this::exoPlayer.isInitialized) {
                    exoPlayer.stop()
                }
            }
        }
    }

    private var currentPlayingIndex = 0
    private lateinit var playerView: PlayerView
    private lateinit var audioItems: ArrayList<MediaItem>
    private lateinit var exoPlayer: SimpleExoPlayer

    /**
     * Does nothing when audioItems is empty. Otherwise it records the position and replaces the
     * player's source with one built from the whole list, then prepares and starts playback.
     */
    private fun playAudio(position: Int) {
        if (audioItems.isNotEmpty()) {
            currentPlayingIndex = position
            exoPlayer.setMediaSource(buildMediaSource())
            exoPlayer.prepare()
            exoPlayer.play()
        }
    }
    /**
     * Creates one progressive source per item, in list order, and appends each to the
     * concatenation. For example, three items give three sources that play back to back.
     */
    private fun buildMediaSource(): ConcatenatingMediaSource {
        val concatenatingMediaSource = ConcatenatingMediaSource()
        for (audioItem in audioItems) {
            // Each item gets its own data source factory, built from playerView's context and a
            // user agent that includes the package name.
            val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
                playerView.context,
                Util.getUserAgent(playerView.context, "com.calverio.calverio")
            )
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(audioItem)
            concatenatingMediaSource.addMediaSource(mediaSource)
        }
        return concatenatingMediaSource
    }


    /**
     * The action strings must equal the actions set on the intents sent to this receiver, or no
     * branch in onReceive will match. MEDIA_NOTIFICATION_ID is the id cancelled in onReceive.
     */
    companion object {
        const val ACTION_PREV ="com.calverio.calverio.PlayerActivity.ACTION_PREV"
        const val ACTION_PLAY ="com.calverio.calverio.PlayerActivity.ACTION_PLAY"
        const val ACTION_PAUSE ="com.calverio.calverio.PlayerActivity.ACTION_PAUSE"
        const val ACTION_NEXT ="com.calverio.calverio.PlayerActivity.ACTION_NEXT"
        const val ACTION_DISMISS_NOTIFICATION = "com.calverio.calverio.PlayerActivity.ACTION_DISMISS_NOTIFICATION"
        const val MEDIA_NOTIFICATION_ID = 10
        var isActivityVisible: Boolean = false
    }
}
