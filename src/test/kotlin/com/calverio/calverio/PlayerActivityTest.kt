/*
 * Robolectric tests of the audio player. openPlayer builds its intent through the menu's player
 * link, so the menu's parsing is tested too, and the tests then check the track list, the header
 * text, ExoPlayer's state and the media notification. Unplayable URLs are enough for the list and
 * button tests; tests that need playback to reach its end write short WAV files to the cache. The
 * looper is idled after actions because the player reports changes through posted callbacks.
 */
package com.calverio.calverio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads a fresh shadow of the notification manager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Three URLs the list, header and buttons can work with even without playback.
     */
    private val missingFiles = (1..3).map { "file:///android_asset/www/audio/faixa$it.mp3" }

    /** Opens the player as the menu's player link does. */
    private fun openPlayer(urls: List<String>, titles: String = "T1,T2,T3"): ActivityController<PlayerActivity> {
        val intent = AppHost.intentFromMenu(
            "android-app://com.calverio.calverio/PlayerActivity?album_title=Album&track_title=$titles&audio_urls=${urls.joinToString(",")}",
            PlayerActivity::class.java)
        // Idling after setup lets the player's posted updates, such as the header and the
        // notification, happen first.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { ShadowLooper.idleMainLooper() }
    }

    /** Short silent WAV files that the player can play to their end. */
    private fun playableFiles(): List<String> = (1..3).map {
        val frames = 1600
        // The header fields are little-endian, and the body is left as the zeros allocate fills
        // in; in all, 44 + 1600 × 2 = 3244 bytes.
        val wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        val file = File(context.cacheDir, "faixa$it.wav").apply { writeBytes(wav.array()) }
        "file://${file.absolutePath}"
    }

    private fun header(player: PlayerActivity) = player.findViewById<TextView>(R.id.album_title).text.toString()

    private fun expectedHeader(track: String) = context.getString(R.string.album_title_text, "Album", track)

    /** Album and track of the media notification, as its layout shows them. */
    private fun notificationTexts(): List<String> {
        // The notification's custom content view is applied into a throwaway frame so that its
        // text views can be read.
        val view = notifications.getNotification(PlayerActivity.MEDIA_NOTIFICATION_ID).contentView.apply(context, FrameLayout(context))
        return listOf(R.id.notification_album_title, R.id.notification_track_title)
            .map { view.findViewById<TextView>(it).text.toString().trim() }
    }

    private fun click(player: PlayerActivity, id: Int) {
        player.findViewById<ImageView>(id).performClick()
        // Idled so the button's effect on the player and the header is settled before the asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun playlistShowsTitlesHeaderAndNotification() {
        val player = openPlayer(missingFiles).get()
        val list = player.findViewById<ListView>(R.id.audio_list)
        assertEquals(listOf("T1", "T2", "T3"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        assertEquals(expectedHeader("T1"), header(player))
        assertEquals(3, player.exoPlayer.mediaItemCount)
        assertTrue(player.exoPlayer.playWhenReady)
        assertEquals(listOf("Album", "T1"), notificationTexts())
    }

    @Test
    fun tappingARowMovesToThatTrack() {
        val player = openPlayer(missingFiles).get()
        val list = player.findViewById<ListView>(R.id.audio_list)
        // Position 2 is the third row, so the player is expected at window index 2 and the header
        // at T3.
        list.performItemClick(null, 2, 2)
        assertEquals(2, player.exoPlayer.currentWindowIndex)
        assertEquals(expectedHeader("T3"), header(player))
    }

    @Test
    fun buttonsPausePlayAndMoveWrappingAtBothEnds() {
        val player = openPlayer(missingFiles).get()
        click(player, R.id.pause_button)
        assertFalse(player.exoPlayer.playWhenReady)
        assertEquals(View.GONE, player.findViewById<View>(R.id.pause_button).visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.play_button).visibility)

        click(player, R.id.play_button)
        assertTrue(player.exoPlayer.playWhenReady)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.pause_button).visibility)
        assertEquals(View.GONE, player.findViewById<View>(R.id.play_button).visibility)

        // Starting from index 0: next gives 1, prev gives 0, prev again wraps to the last index 2,
        // and next from 2 wraps back to 0.
        for ((button, index) in listOf(R.id.next_button to 1, R.id.prev_button to 0, R.id.prev_button to 2, R.id.next_button to 0)) {
            click(player, button)
            val track = "T${index + 1}"
            assertEquals(index, player.exoPlayer.currentWindowIndex)
            assertEquals(expectedHeader(track), header(player))
            assertEquals(listOf("Album", track), notificationTexts())
        }
    }

    @Test
    fun endOfThePlaylistWrapsToTheFirstTrack() {
        val files = playableFiles()
        // Runs once with three playable files and once with an empty middle URL, so wrapping must
        // also hold when an entry is dropped.
        for (urls in listOf(files, listOf(files[0], "", files[2]))) playToTheEndAndExpectTheFirstTrack(urls)
    }

    private fun playToTheEndAndExpectTheFirstTrack(urls: List<String>) {
        val player = openPlayer(urls).get()
        val exoPlayer = player.exoPlayer
        // -1 until playback ends. Only the first end is recorded, and playback is then stopped so
        // the list does not carry on.
        var indexAfterEnd = -1
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED && indexAfterEnd < 0) {
                    indexAfterEnd = exoPlayer.currentWindowIndex
                    exoPlayer.playWhenReady = false
                }
            }
        })
        // Up to 400 rounds of 50 ms looper time plus a 10 ms real sleep, since decoding runs on
        // ExoPlayer's own playback thread.
        for (step in 0 until 400) {
            if (indexAfterEnd >= 0) break
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertEquals(0, indexAfterEnd)
        assertEquals(expectedHeader("T1"), header(player))
    }

    @Test
    fun notificationButtonsClickOnScreenClearWhenHiddenAndDismissStops() {
        val controller = openPlayer(playableFiles())
        val player = controller.get()
        // A receiver action reaches the player while it is on screen: next moves from T1 to T2.
        NotificationBroadcastReceiver().onReceive(context, Intent(NotificationBroadcastReceiver.ACTION_NEXT))
        assertEquals(expectedHeader("T2"), header(player))
        NotificationBroadcastReceiver().onReceive(context, Intent(NotificationBroadcastReceiver.ACTION_PAUSE))
        assertFalse(player.exoPlayer.playWhenReady)
        NotificationBroadcastReceiver().onReceive(context, Intent(NotificationBroadcastReceiver.ACTION_PLAY))
        assertTrue(player.exoPlayer.playWhenReady)
        ShadowLooper.idleMainLooper()
        // After play and idling the player is not idle, so the IDLE check after dismissing shows a
        // real change.
        assertTrue(player.exoPlayer.playbackState != Player.STATE_IDLE)

        NotificationBroadcastReceiver().onReceive(context, Intent(NotificationBroadcastReceiver.ACTION_DISMISS_NOTIFICATION))
        assertEquals(Player.STATE_IDLE, player.exoPlayer.playbackState)

        // Once the screen is paused, the notification is still up, but a button action is expected
        // to clear it instead of changing the track, so the header stays on T2.
        controller.pause()
        assertTrue(notifications.allNotifications.isNotEmpty())
        NotificationBroadcastReceiver().onReceive(context, Intent(NotificationBroadcastReceiver.ACTION_PREV))
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(expectedHeader("T2"), header(player))
    }

    @Test
    fun blankUrlIsSkippedAndTheButtonsWrapOnThePlayersItems() {
        // The empty URL gives no media item, so the three entries become two and the wraps happen
        // at indexes 1 and 0.
        val player = openPlayer(listOf("file:///u1.mp3", "", "file:///u3.mp3")).get()
        assertEquals(2, player.exoPlayer.mediaItemCount)
        // Starting from 0: next goes to 1, next wraps to 0, and prev wraps to 1.
        for ((button, index) in listOf(R.id.next_button to 1, R.id.next_button to 0, R.id.prev_button to 1)) {
            click(player, button)
            assertEquals(index, player.exoPlayer.currentWindowIndex)
        }
    }

    @Test
    fun backReturnsToTheMenuAndClosingCancelsTheNotificationAndReleasesThePlayer() {
        // ExoPlayer names its playback thread, so threads started by this test can be told apart
        // from earlier ones.
        val playbackThreads = { Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" } }
        val before = playbackThreads()
        val controller = openPlayer(missingFiles)
        val player = controller.get()
        player.onBackPressed()
        val intent = shadowOf(player).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // CLEAR_TOP with SINGLE_TOP returns to an existing menu instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.flags)
        assertTrue(player.isFinishing)

        assertTrue(notifications.allNotifications.isNotEmpty())
        // Finishing alone leaves the notification up; it is expected to go during the
        // pause-stop-destroy steps.
        controller.pause().stop().destroy()
        assertTrue(notifications.allNotifications.isEmpty())
        val left = playbackThreads() - before.toSet()
        // Releasing the player ends its thread; joining for up to two seconds gives the thread
        // time to stop.
        left.forEach { it.join(2_000) }
        assertTrue(left.none { it.isAlive })
    }

    @Test
    fun bannerFollowsTheAdPolicy() {
        openPlayer(missingFiles)
        assertTrue(AppHost.loggedEvents().contains("Kotlin_Player_Nao_Personalizado_Falhou"))

        // Stored with commit, so the second player reads the key when it is created.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("Politica_de_Anuncio", true).commit()
        openPlayer(missingFiles)
        assertEquals("BANNER PERSONALIZADO CARREGADO", AppHost.latestToast())
        assertTrue(AppHost.loggedEvents().contains("Kotlin_Player_Personalizado_Falhou"))
    }
}
