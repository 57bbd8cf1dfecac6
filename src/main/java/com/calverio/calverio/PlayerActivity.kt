/*
 * Plays an album whose audio URLs, album title and comma-joined track titles arrive as intent
 * extras, and shows the titles in a list. onCreate builds one ExoPlayer playlist from the URLs and
 * wires the list, the on-screen buttons and a player listener. It also loads a banner ad whose
 * request depends on a stored preference. currentAudioIndex is shared by the click handlers and
 * the listener, and each of these writes the "album – track" text from trackTitles at that index.
 * Track changes, the buttons and position jumps call updateMediaNotification, which on Android O
 * and later posts a custom notification through createMediaNotification under one fixed id. The
 * notification's buttons send broadcasts to NotificationBroadcastReceiver, an instance of which is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.calverio.calverio

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {
    /**
     * Configured in onCreate, which sets its controller to stay shown and also sets the view
     * itself to View.GONE.
     */
    private lateinit var playerView: PlayerView
    /**
     * Public so the companion's stopPlayer and createMediaNotification, through its activity
     * parameter, can read the player; onDestroy releases it, so it must not be used after that.
     */
    lateinit var exoPlayer: SimpleExoPlayer
    /**
     * Window index of the track that is playing, used both for seekTo and as an index into
     * trackTitles, which assumes titles and playlist items line up one to one.
     */
    private var currentAudioIndex = 0
    private lateinit var audioList: ListView
    /**
     * Built once in onCreate and handed to the player again on every onResume.
     */
    private lateinit var mediaSource: ConcatenatingMediaSource
    private var concatenatedMediaSource: ConcatenatingMediaSource? = null
    private var audioUrls: Array<String>? = null
    /**
     * Set from the intent in onCreate and again in handleIntent.
     */
    private var albumTitle: String? = null
    private var trackTitles: List<String>? = null
    private val mHandler = Handler()
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var adView: AdView
    /**
     * One instance, registered in onCreate and unregistered in onDestroy; the two calls must stay
     * paired on the same object.
     */
    private val notificationReceiver = NotificationBroadcastReceiver()

    companion object {
        // Every update posts under this id, so the notification is replaced in place rather than
        // stacked; onDestroy cancels it.
        const val MEDIA_NOTIFICATION_ID = 10
        // Reassigned at the start of every onCreate, so it refers to the most recently created
        // activity.
        lateinit var instance: PlayerActivity
        // True between onResume and onPause.
        var isActivityVisible = false
        /**
         * Stops the player of the running PlayerActivity, the latest one to reach onCreate.
         */
        fun stopPlayer() {
            // Both checks are needed: reading an unassigned lateinit throws, and instance is set
            // in onCreate before exoPlayer is built.
            if (::instance.isInitialized && instance::exoPlayer.isInitialized) {
                instance.exoPlayer.stop()
            }
        }
        // Returns the current instance, and only if none has been assigned yet does it construct a
        // PlayerActivity directly and store it.
        fun getInstance1(): PlayerActivity {
            if (!::instance.isInitialized) {
                instance = PlayerActivity()
            }
            return instance
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned first so the companion can reach this activity even while the rest of onCreate
        // runs.
        instance = this
        val context = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        // Logs an analytics event whose bundle holds the event name as a key with a null value;
        // the same pattern is used for every event in this file.
        val DYNAMIC_NAME = "Kotlin_Player_Entrada"
        bundle.putString(DYNAMIC_NAME, null)
        firebaseAnalytics.logEvent(DYNAMIC_NAME, bundle)
        // Registra o BroadcastReceiver para lidar com os Intents
        val filter = IntentFilter()
        // These action strings must match the ones set on the notification's broadcast intents in
        // createMediaNotification, or the receiver ignores those taps.
        filter.addAction("com.calverio.calverio.PlayerActivity.ACTION_PLAY")
        filter.addAction("com.calverio.calverio.PlayerActivity.ACTION_PAUSE")
        filter.addAction("com.calverio.calverio.PlayerActivity.ACTION_NEXT")
        filter.addAction("com.calverio.calverio.PlayerActivity.ACTION_PREV")
        registerReceiver(notificationReceiver, filter)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // requestWindowFeature has to run before setContentView; Android throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.player_view)
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        playerView.setControllerAutoShow(true)
        playerView.keepScreenOn = true
        playerView.useController = true
        playerView.useArtwork = false
        playerView.visibility = View.GONE
        // A timeout of 0 disables auto-hide, and with hide-on-touch off the controller stays up
        // once shown.
        playerView.controllerShowTimeoutMs = 0
        playerView.controllerHideOnTouch = false
        audioList = findViewById(R.id.audio_list)
        // One player per activity instance, released in onDestroy.
        exoPlayer = SimpleExoPlayer.Builder(context).build()
        playerView.player = exoPlayer
        val albumTitle = intent.getStringExtra("album_title")
        var audioUrls = intent.getStringArrayExtra("audio_urls")
        // Titles travel as one comma-joined string, so a title that itself contains a comma splits
        // into two list entries and shifts every later index.
        val trackTitles = intent.getStringExtra("track_title")?.split(",")
        val albumTitleText = findViewById<TextView>(R.id.album_title)

        this.albumTitle = intent.getStringExtra("album_title")
        audioUrls = intent.getStringArrayExtra("audio_urls")
        this.trackTitles = intent.getStringExtra("track_title")?.split(",")

        // Null when the "track_title" extra is missing, which leaves the ListView with no adapter
        // and no rows.
        val adapter = trackTitles?.let { titlesList ->
            ArrayAdapter(
                this,
                R.layout.lista_de_audios_na_pagina_do_player,
                titlesList
            )
        }
        // When the extra is present, get(0) cannot fail, since split always returns at least one
        // element: "" splits to a list holding one empty title.
        val formattedText = getString(R.string.album_title_text, albumTitle, trackTitles?.get(0))
        albumTitleText.text = formattedText
        if (adapter != null) {
            Log.d("Testes - PlayerActivity", "Adapter created with ${adapter.count} items")
        }

        audioList.adapter = adapter

        // The user agent string is built from the app's package information plus the given name,
        // and is sent with every HTTP request for the audio.
        val dataSourceFactory = DefaultDataSourceFactory(this,
            Util.getUserAgent(this,
                "ExoPlayer"))

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        // Blank URLs are skipped, so player indices can fall behind list indices: URLs ["a", "",
        // "c"] give 2 player items, while three titles give 3 rows.
        mediaSource = ConcatenatingMediaSource()
        audioUrls?.let {
            it.forEach { audioUrl ->
                if (isValidAudioUrl(audioUrl)) {
                    val mediaItem = MediaItem.fromUri(Uri.parse(audioUrl))
                    mediaSource.addMediaSource(mediaSourceFactory.createMediaSource(mediaItem))
                } else {
                    Log.e("PlayerActivity", "Link de áudio inválido: $audioUrl")
                }
            }
        }
        // Order matters: the source is set, then prepare starts loading, and playWhenReady makes
        // playback begin once enough is buffered.
        exoPlayer.setMediaSource(mediaSource)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        // Posts the first notification right after playback is requested.
        updateMediaNotification(this,audioUrls,albumTitle,trackTitles)
        // Set the adapter for the ListView
        if (adapter != null) {
            Log.d("Testes - PlayerActivity", "Adapter created with ${adapter.count} items")
        }
        audioList.adapter = adapter

        // The tapped row's position is used directly as the player's window index and as the index
        // into trackTitles.
        audioList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            currentAudioIndex = position
            Log.d("Testes - PlayerActivity", "Clicked on item $position: ${audioUrls?.get(position)}")
            exoPlayer.seekTo(position, 0)
            exoPlayer.playWhenReady = true
            val formattedText = getString(R.string.album_title_text, albumTitle, trackTitles?.get(position))
            albumTitleText.text = formattedText
        }


        // Other track changes are tracked by this listener: onPlaybackStateChanged handles the end
        // of the playlist, and onPositionDiscontinuity catches moves between items.
        exoPlayer.addListener(object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {
                super.onPlaybackStateChanged(state)

                // With a concatenated source, the player moves from item to item on its own and
                // reports STATE_ENDED only after the last one. From index 2 of 3 items, the
                // increment gives 3, which resets to 0, so the album starts over.
                if (state == Player.STATE_ENDED) {
                    currentAudioIndex++
                    if (audioUrls != null) {
                        if (currentAudioIndex >= exoPlayer.mediaItemCount) {
                            currentAudioIndex = 0
                        }
                        exoPlayer.seekTo(currentAudioIndex, 0)
                        exoPlayer.playWhenReady = true
                        val formattedText = getString(R.string.album_title_text, albumTitle, trackTitles?.get(currentAudioIndex))
                        albumTitleText.text = formattedText
                        updateMediaNotification(this@PlayerActivity,audioUrls,albumTitle,trackTitles)
                    }
                }

                // The buttons are looked up and their click listeners set on each playback state
                // change, so they respond only after the first state change, and each pass
                // replaces the previous listeners.
                val playPauseButton = findViewById<ImageView>(R.id.play_button)
                val pauseButton = findViewById<ImageView>(R.id.pause_button)
                val nextButton = findViewById<ImageView>(R.id.next_button)
                val prevButton = findViewById<ImageView>(R.id.prev_button)

                // Updates the notification, then starts playback from whatever state the player is
                // in.
                playPauseButton.setOnClickListener {
                    updateMediaNotification(this@PlayerActivity,audioUrls,albumTitle,trackTitles)
                    if (adapter != null) {
                        Log.d("Testes - PlayerActivity", "playPauseButton 1 ${adapter.count} items")
                    }

                    // STATE_IDLE is where the pause button's stop() leaves the player, so
                    // prepare() must run again before playback can resume.
                    if (exoPlayer.playbackState == Player.STATE_IDLE) {
                        // Player is in the idle state, which means it's stopped.
                        // Prepare the player to start playback.
                        exoPlayer.prepare()
                        exoPlayer.playWhenReady = true
                    } else if (exoPlayer.playbackState == Player.STATE_ENDED) {
                        // Player has reached the end of the playlist.
                        // Seek to the start of the playlist and start playback.
                        exoPlayer.seekTo(0)
                        exoPlayer.playWhenReady = true
                    } else if (exoPlayer.playWhenReady) {
                        // Player is currently playing.
                        // Start playback.
                        exoPlayer.playWhenReady = true
                    } else {
                        // Player is currently paused.
                        // Start playback.
                        exoPlayer.playWhenReady = true
                    }

                    // Update the visibility of the play and pause buttons based on the player state.
                    if (exoPlayer.playWhenReady) {
                        // Every branch above leaves playWhenReady true, so this branch always runs
                        // here: play is hidden and pause shown.
                        playPauseButton.visibility = View.GONE
                        pauseButton.visibility = View.VISIBLE
                    } else {
                        playPauseButton.visibility = View.VISIBLE
                        pauseButton.visibility = View.GONE
                    }
                }

                pauseButton.setOnClickListener {
                    updateMediaNotification(this@PlayerActivity,audioUrls,albumTitle,trackTitles)
                    if (adapter != null) {
                        Log.d("Testes - PlayerActivity", "pauseButton 1 ${adapter.count} items")
                    }

                    // stop() moves the player to STATE_IDLE rather than only pausing it, and the
                    // play handler's prepare branch exists for that state.
                    exoPlayer.stop()
                    exoPlayer.playWhenReady = false

                    pauseButton.visibility = View.GONE
                    playPauseButton.visibility = View.VISIBLE
                }

                nextButton.setOnClickListener {
                    if (adapter != null) {
                        Log.d("Testes - PlayerActivity", "nextButton 1 ${adapter.count} items")
                    }

                    // Next wraps to the first item. With 3 player items, index 2 becomes 3 and is
                    // reset to 0.
                    currentAudioIndex++
                    if (audioUrls != null) {
                        if (currentAudioIndex >= exoPlayer.mediaItemCount) {
                            currentAudioIndex = 0
                        }
                        // Each skip starts the new track from position 0, and the title shown
                        // comes from trackTitles at the same wrapped index.
                        exoPlayer.seekTo(currentAudioIndex, 0)
                        exoPlayer.playWhenReady = true
                        playPauseButton.visibility = View.GONE
                        pauseButton.visibility = View.VISIBLE

                        val formattedText = getString(R.string.album_title_text, albumTitle, trackTitles?.get(currentAudioIndex))
                        albumTitleText.text = formattedText
                        updateMediaNotification(this@PlayerActivity,audioUrls,albumTitle,trackTitles)
                    }

                }

                prevButton.setOnClickListener {

                    if (adapter != null) {
                        Log.d("Testes - PlayerActivity", "prevButton 1 ${adapter.count} items")
                    }

                    // Previous wraps to the last item. Index 0 becomes -1 and is set to count - 1,
                    // which is 2 for 3 player items.
                    currentAudioIndex--
                    if (audioUrls != null) {
                        if (currentAudioIndex < 0) {
                            currentAudioIndex = exoPlayer.mediaItemCount - 1
                        }
                        // Same wrap-then-seek sequence as the next button, moving backward.
                        exoPlayer.seekTo(currentAudioIndex, 0)
                        exoPlayer.playWhenReady = true
                        playPauseButton.visibility = View.GONE
                        pauseButton.visibility = View.VISIBLE

                        val formattedText = getString(R.string.album_title_text, albumTitle, trackTitles?.get(currentAudioIndex))
                        albumTitleText.text = formattedText
                        updateMediaNotification(this@PlayerActivity,audioUrls,albumTitle,trackTitles)
                    }
                }
            }
            // Fires when the player changes position on its own or after seekTo, including its
            // automatic move to the next playlist item.
            override fun onPositionDiscontinuity(reason: Int) {
                super.onPositionDiscontinuity(reason)
                // Only a change of item updates the index and title; a seek within the same track
                // keeps them.
                if (exoPlayer.currentWindowIndex != currentAudioIndex) {
                    // The current MediaItem has changed
                    currentAudioIndex = exoPlayer.currentWindowIndex
                    val formattedText = getString(R.string.album_title_text, albumTitle, trackTitles?.get(currentAudioIndex))
                    albumTitleText.text = formattedText
                }
                // Runs on every discontinuity, including seeks within the same track, so the
                // notification is rebuilt each time.
                updateMediaNotification(this@PlayerActivity,audioUrls,albumTitle,trackTitles)
            }

        })
        // The branch below is chosen only by whether the "Politica_de_Anuncio" key exists in these
        // preferences, never by its stored value.
        sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE)
        if (sharedPreferences.contains("Politica_de_Anuncio")){

            CustomToast.makeText(this, "BANNER PERSONALIZADO CARREGADO", Toast.LENGTH_SHORT).show()

            adView = findViewById(R.id.adView)
            val extras = Bundle()
            extras.putString("personalizado", "1")

            // The twelve device ids come from string resources and are registered as test devices,
            // so those devices get test ads.
            var testDeviceIds = listOf(
                getString(R.string.celular1),
                getString(R.string.celular2),
                getString(R.string.celular3),
                getString(R.string.celular4),
                getString(R.string.celular5),
                getString(R.string.celular6),
                getString(R.string.celular7),
                getString(R.string.celular8),
                getString(R.string.celular9),
                getString(R.string.celular10),
                getString(R.string.celular11),
                getString(R.string.celular12)
            )
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            // The request configuration is global to the Mobile Ads SDK, so it is set before
            // loadAd to apply to this request.
            MobileAds.setRequestConfiguration(configuration)

            // The extras bundle is attached as network extras for the AdMob adapter, and this key
            // is the only difference from the other branch's request.
            val builder = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

            val adRequest = builder.build()
            adView.loadAd(adRequest)

            // Load success and failure each log their own analytics event; opening and closing the
            // ad are ignored.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    val bundle = Bundle()
                    val DYNAMIC_NAME = "Kotlin_Player_Personalizado_Carregou"

                    bundle.putString(DYNAMIC_NAME, null)
                    firebaseAnalytics.logEvent(DYNAMIC_NAME, bundle)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val bundle = Bundle()
                    val DYNAMIC_NAME = "Kotlin_Player_Personalizado_Falhou"
                    bundle.putString(DYNAMIC_NAME, null)
                    firebaseAnalytics.logEvent(DYNAMIC_NAME, bundle)
                }

                override fun onAdOpened() {
                }

                override fun onAdClosed() {
                }
            }

        } else {
            CustomToast.makeText(this, "BANNER NÃO PERSONALIZADO CARREGADO", Toast.LENGTH_SHORT).show()
            adView = findViewById(R.id.adView)
            val extras = Bundle()
            // With value "1", the "npa" extra asks AdMob for non-personalized ads.
            extras.putString("npa", "1")

            var testDeviceIds = listOf(
                getString(R.string.celular1),
                getString(R.string.celular2),
                getString(R.string.celular3),
                getString(R.string.celular4),
                getString(R.string.celular5),
                getString(R.string.celular6),
                getString(R.string.celular7),
                getString(R.string.celular8),
                getString(R.string.celular9),
                getString(R.string.celular10),
                getString(R.string.celular11),
                getString(R.string.celular12)
            )
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            MobileAds.setRequestConfiguration(configuration)

            val builder = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

            val adRequest = builder.build()
            adView.loadAd(adRequest)

            // Event names here differ from the other branch's, so analytics can tell which kind of
            // banner loaded or failed.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    val bundle = Bundle()
                    val DYNAMIC_NAME = "Kotlin_Player_Nao_Personalizado_Carregou"

                    bundle.putString(DYNAMIC_NAME, null)
                    firebaseAnalytics.logEvent(DYNAMIC_NAME, bundle)
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val bundle = Bundle()
                    val DYNAMIC_NAME = "Kotlin_Player_Nao_Personalizado_Falhou"
                    bundle.putString(DYNAMIC_NAME, null)
                    firebaseAnalytics.logEvent(DYNAMIC_NAME, bundle)
                }
                override fun onAdOpened() {
                }
                override fun onAdClosed() {
                }
            }


        }

    }

    // Define a função que será chamada para criar e exibir a notificação de mídia
    private fun createMediaNotification(activity: PlayerActivity, context: Context, audioUrls: Array<String>, albumTitle: String, trackTitles: List<String>?) {
        // Executa a criação da notificação numa coroutine na thread principal
        CoroutineScope(Dispatchers.Main).launch {
            // Obtém o serviço do Notification Manager
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cria o canal de notificação para a Oreo ou superior
            val notificationChannel = NotificationChannel("media_notification_channel", "Media Notification Channel", NotificationManager.IMPORTANCE_LOW)
            // NotificationChannel exists only on API 26 and later, which updateMediaNotification
            // checks. Re-creating a channel with the same id changes nothing, so calling this on
            // every update is harmless.
            notificationManager.createNotificationChannel(notificationChannel)
            // Cria o builder para a notificação de mídia
            val builder = NotificationCompat.Builder(context, "media_notification_channel")
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val intent = Intent(context, PlayerActivity::class.java)
            // With SINGLE_TOP, tapping the notification while this activity is on top delivers the
            // intent to onNewIntent instead of creating a new instance.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("album_title", albumTitle)
            // These extras use the same keys that onCreate and handleIntent read, and joining
            // titles with "," lets their split(",") rebuild the list.
            intent.putExtra("audio_urls", audioUrls)
            intent.putExtra("track_title", trackTitles?.joinToString(","))
            // Extras are not compared when PendingIntents are matched, so FLAG_UPDATE_CURRENT puts
            // this album's extras into an existing PendingIntent for this intent.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Builds the notification's custom layout from scratch on each update instead of
            // reusing an earlier one.
            val remoteViews = RemoteViews(context.packageName, R.layout.notification_media)
            remoteViews.setTextViewText(R.id.notification_album_title, albumTitle)
            // Adiciona o nome da faixa atual à visualização de notificação
            val currentTrackIndex = activity?.exoPlayer?.currentWindowIndex
            val currentTrackPosition = activity?.exoPlayer?.currentPosition
            if (currentTrackIndex != null && currentTrackIndex < (trackTitles?.size ?: 0)) {
                remoteViews.setTextViewText(R.id.notification_track_title, "${trackTitles?.get(currentTrackIndex)} ")
            }
            // Explicit intents to the receiver class, each told apart only by its action string.
            val playIntent = Intent(context, NotificationBroadcastReceiver::class.java)
            playIntent.action = "com.calverio.calverio.PlayerActivity.ACTION_PLAY"
            // Play, pause and dismiss all use request code 0 but stay separate PendingIntents,
            // because matching compares the intent's action and only ignores extras.
            val playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_IMMUTABLE)
            val pauseIntent = Intent(context, NotificationBroadcastReceiver::class.java)
            pauseIntent.action = "com.calverio.calverio.PlayerActivity.ACTION_PAUSE"
            val pausePendingIntent = PendingIntent.getBroadcast(context, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE)
            val nextIntent = Intent(context, NotificationBroadcastReceiver::class.java)
            nextIntent.action = "com.calverio.calverio.PlayerActivity.ACTION_NEXT"
            // Next and previous use request codes 1 and 2.
            val nextPendingIntent = PendingIntent.getBroadcast(context, 1, nextIntent, PendingIntent.FLAG_IMMUTABLE)

            val prevIntent = Intent(context, NotificationBroadcastReceiver::class.java)
            prevIntent.action = "com.calverio.calverio.PlayerActivity.ACTION_PREV"
            val prevPendingIntent = PendingIntent.getBroadcast(context, 2, prevIntent, PendingIntent.FLAG_IMMUTABLE)
            val dismissIntent = Intent(context, NotificationBroadcastReceiver::class.java)
            dismissIntent.action = "com.calverio.calverio.PlayerActivity.ACTION_DISMISS_NOTIFICATION"
            val dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE)
            // The delete intent is sent when the user swipes the notification away.
            builder.setDeleteIntent(dismissPendingIntent)

            // Associa os PendingIntents aos botões de reprodução/pausa e avançar/voltar faixa
            remoteViews.setOnClickPendingIntent(R.id.notification_play_button, playPendingIntent)
            Log.d("Testes - PlayerActivity", "Notificação - Play/Pause 1")
            remoteViews.setOnClickPendingIntent(R.id.notification_pause_button, pausePendingIntent)
            Log.d("Testes - PlayerActivity", "Notificação - Play/Pause 1")
            remoteViews.setOnClickPendingIntent(R.id.notification_next_button, nextPendingIntent)
            Log.d("Testes - PlayerActivity", "Notificação - Next 1")
            remoteViews.setOnClickPendingIntent(R.id.notification_prev_button, prevPendingIntent)
            Log.d("Testes - PlayerActivity", "Notificação - Prev 1")


            // playWhenReady is the requested state, not actual playback, so this is true while
            // buffering and false after the pause button's stop().
            val isPlaying = activity?.exoPlayer?.playWhenReady ?: false

            // Only one of the two button icons is set on each update; the other keeps the icon
            // from the layout.
            if (isPlaying) {
                remoteViews.setImageViewResource(R.id.notification_play_button, R.drawable.ic_play)
                Log.d("Testes - PlayerActivity", "Notificação - Play 2")
            } else {
                remoteViews.setImageViewResource(R.id.notification_pause_button, R.drawable.ic_pause)
                Log.d("Testes - PlayerActivity", "Notificação - Pause 2")
            }


            // Playing shows the pause button and paused shows play, matching the on-screen
            // buttons.
            if (isPlaying) {
                remoteViews.setViewVisibility(R.id.notification_play_button, View.GONE)
                remoteViews.setViewVisibility(R.id.notification_pause_button, View.VISIBLE)
            } else {
                remoteViews.setViewVisibility(R.id.notification_play_button, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.notification_pause_button, View.GONE)
            }

            remoteViews.setImageViewResource(R.id.notification_next_button, R.drawable.ic_next)
            Log.d("Testes - PlayerActivity", "Notificação - Next 2")
            remoteViews.setImageViewResource(R.id.notification_prev_button, R.drawable.ic_prev)
            Log.d("Testes - PlayerActivity", "Notificação - Prev 2")
            // setContent gives the notification the custom RemoteViews layout in place of the
            // standard template.
            builder.setContent(remoteViews)
            builder.setContentIntent(pendingIntent)
            // A small icon is required; Android rejects a notification posted without one.
            builder.setSmallIcon(R.drawable.ic_play)

            // Priority affects only devices below Android O; on O and later, the channel's
            // IMPORTANCE_LOW applies.
            builder.priority = NotificationCompat.PRIORITY_LOW
            // Exibe a notificação de mídia
            notificationManager.notify(MEDIA_NOTIFICATION_ID, builder.build())
        }

    }

    // Define a função que será chamada para atualizar a notificação de mídia

    private fun updateMediaNotification(activity : PlayerActivity, audioUrls: Array<String>?, albumTitle: String?, trackTitles: List<String>?) {
        // Called after playback starts, after each track change, after every position
        // discontinuity and from the play and pause handlers.
        Log.d("Testes - PlayerActivity", "Recebida pelo updateMediaNotification()")

        // Without the "audio_urls" or "album_title" extra there is nothing to show, and no
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioUrls != null && albumTitle != null) {
            // The activity is passed twice, once as the player owner and once as the Context used
            // to build the notification.
            createMediaNotification(activity, activity, audioUrls, albumTitle, trackTitles)
            Log.d("Testes - PlayerActivity", "Notificação Criada updateMediaNotification()")
            val bundle = Bundle()
            val DYNAMIC_NAME = "Kotlin_Player_Faixa_de_Audio_Executada"

            bundle.putString(DYNAMIC_NAME, null)
            // The event is logged on each update, including play and pause taps and seeks, so it
            // counts notification updates rather than distinct tracks.
            activity.firebaseAnalytics.logEvent(DYNAMIC_NAME, bundle)
        }


    }


    /**
     * Rejects only null, empty and whitespace-only strings: "  " fails, but any non-blank text
     * such as "abc" passes, whether or not it is a playable URL.
     */
    private fun isValidAudioUrl(audioUrl: String): Boolean {
        return !audioUrl.isNullOrBlank()
    }

    /**
     * Reached when the activity is relaunched while on top, as with the notification's SINGLE_TOP
     * intent. setIntent makes later getIntent calls return the new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            setIntent(it)
            handleIntent(it)
        }
    }

    /**
     * Refreshes only the title text and the albumTitle and trackTitles fields. The player's
     * playlist, currentAudioIndex and the listener's captured values are left as they were.
     */
    private fun handleIntent(intent: Intent) {
        val albumTitle = intent.getStringExtra("album_title")
        val audioUrls = intent.getStringArrayExtra("audio_urls")
        val trackTitles = intent.getStringExtra("track_title")?.split(",")

        val albumTitleText = findViewById<TextView>(R.id.album_title)

        this.albumTitle = intent.getStringExtra("album_title")
        intent.getStringArrayExtra("audio_urls")
        this.trackTitles = intent.getStringExtra("track_title")?.split(",")
        // Always shows the first title, whatever track is playing; with no "track_title" extra the
        // title argument is null.
        val formattedText = getString(R.string.album_title_text, albumTitle, trackTitles?.get(0))
        albumTitleText.text = formattedText
    }


    /**
     * The receiver is unregistered and the player released before the notification is removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(notificationReceiver)
        exoPlayer.release()

        Log.d("Testes - Encerramento", "Recebida pelo updateMediaNotification()")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(MEDIA_NOTIFICATION_ID)
        // cancelAll removes every notification this app has posted, not only the media one.
        notificationManager.cancelAll()
        notificationManager.cancel(MEDIA_NOTIFICATION_ID)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and closes the
        // activities above it, rather than starting a second copy.
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Runs on every resume, including the first one after onCreate, where index and position are
     * both 0. Index and position are read before clearMediaItems resets them. The same media
     * source is set and prepared again, and playback seeks back to the saved track and millisecond
     * position, so each return to the activity reloads the audio.
     */
    override fun onResume() {
        super.onResume()
        isActivityVisible = true

        // Recupera a posição atual da reprodução
        val positionBeforeChange = exoPlayer.currentPosition

        // Recupera o índice da música atual
        var currentIndex = exoPlayer.currentWindowIndex

        // Limpa os itens de mídia do player
        exoPlayer.clearMediaItems()

        // Define o ConcatenatingMediaSource como fonte de mídia
        exoPlayer.setMediaSource(mediaSource)

        // Prepara o áudio para reprodução
        exoPlayer.prepare()

        // Seta a posição da reprodução para a posição anterior
        exoPlayer.seekTo(currentIndex, positionBeforeChange)
    }

    /**
     * Only clears the visibility flag; playback keeps running while the activity is in the
     * background.
     */
    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }


}
