/*
 * Robolectric tests of the menu's link routing. Each test launches MainActivity through AppHost,
 * feeds a URL to the WebView client's shouldOverrideUrlLoading, and then checks the started
 * intent, the opened screen, the preferences, the banner or the toasts. A true return means the
 * menu handled the link itself; false leaves the link to the WebView. JUnit builds a new instance
 * for each test, so the lazy activity is launched at most once per test, on first use.
 */
package com.calverio.calverio

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the file SharedPrefsHelper opens, so the tests see what the policy screens write.
     */
    private val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    // The permission request that MainActivity starts on creation is taken off first.
    private val activity by lazy { AppHost.launch().get().also { shadowOf(it).nextStartedActivity } }
    /**
     * Reading webView or adView launches the menu through the lazy activity.
     */
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }
    private val adView by lazy { activity.findViewById<AdView>(R.id.adView) }

    /**
     * Calls the client's hook directly, as the WebView would on a link; the result says whether
     * the menu took the link over.
     */
    private fun tap(url: String): Boolean = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    /**
     * Each call takes one started intent off the queue, in start order, and returns null when none
     * is left.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Runs the screen up to resumed from an intent the menu built, so its onCreate sees exactly
     * those extras.
     */
    private inline fun <reified T : Activity> open(intent: Intent?): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    @Test
    fun startLoadsTheMenuAndRequestsTheNonPersonalisedBanner() {
        // The toast and the events are posted, so the looper is idled before they are checked.
        ShadowLooper.idleMainLooper()
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals("BANNER NÃO PERSONALIZADO CARREGADO", AppHost.latestToast())
        assertEquals(listOf("Kotlin_Main_Entrada", "Kotlin_Main_Nao_Personalizado_Falhou"), AppHost.loggedEvents())
        // Also proves the page is packaged in the test's assets, so the loaded URL points at a
        // real file.
        assertTrue(context.assets.list("www")!!.contains("index.html"))
    }

    @Test
    fun imageLinkOpensImageActivityWithItsCaption() {
        // The custom_caption query, with %20 decoded to a space, is expected to arrive as the
        // caption extra.
        assertTrue(tap("file:///android_asset/www/images/placeholder.png?custom_caption=Imagem%20do%20dia"))
        // Image links are started for a result, so the intent comes from the for-result queue, not
        // from nextStarted.
        val image = open<ImageActivity>(shadowOf(activity).nextStartedActivityForResult.intent)
        assertNotNull(image.findViewById<ImageView>(R.id.image).drawable)
        assertEquals("Imagem do dia", image.findViewById<TextView>(R.id.caption).text.toString())

        // Without the query there is no caption extra, so the caption view is hidden.
        tap("file:///android_asset/www/images/placeholder.png")
        val noCaption = open<ImageActivity>(shadowOf(activity).nextStartedActivityForResult.intent)
        assertEquals(View.GONE, noCaption.findViewById<TextView>(R.id.caption).visibility)
    }

    @Test
    fun playerLinkOpensThePlayerWithItsPlaylistOnlyWhenComplete() {
        // The titles stay one comma-joined string extra, while audio_urls is split at its commas
        // into a string array, as the asserts below show.
        val link = "android-app://com.calverio.calverio/PlayerActivity?album_title=A&track_title=T1,T2&audio_urls=file:///a.mp3,file:///b.mp3"
        assertTrue(tap(link))
        val intent = nextStarted()!!
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("A", intent.getStringExtra("album_title"))
        assertEquals("T1,T2", intent.getStringExtra("track_title"))
        assertArrayEquals(arrayOf("file:///a.mp3", "file:///b.mp3"), intent.getStringArrayExtra("audio_urls"))

        // With track_title missing, the link is not handled: false is returned and no activity
        // starts.
        assertFalse(tap(link.replace("&track_title=T1,T2", "")))
        assertNull(nextStarted())
    }

    @Test
    fun myappLinkPlaysUrl1ThenUrl2UnderAlbum1() {
        // The myapp scheme carries numbered url, title and album values; two URLs give two media
        // items, in order.
        assertTrue(tap("myapp://play?url1=file:///um.mp3&title1=Um&album1=Disco&url2=file:///dois.mp3&title2=Dois&album2=Outro"))
        val player = open<PlayerActivity>(nextStarted())
        assertEquals(2, player.exoPlayer.mediaItemCount)
        assertEquals("file:///um.mp3", player.exoPlayer.getMediaItemAt(0).playbackProperties!!.uri.toString())
        assertEquals("file:///dois.mp3", player.exoPlayer.getMediaItemAt(1).playbackProperties!!.uri.toString())
        // The header pairs album1 with title1, so album2 plays no part in it.
        assertEquals(context.getString(R.string.album_title_text, "Disco", "Um"),
            player.findViewById<TextView>(R.id.album_title).text.toString())

        // With only the first pair, the player gets a single item.
        assertTrue(tap("myapp://play?url1=file:///um.mp3&title1=Um"))
        assertEquals(1, open<PlayerActivity>(nextStarted()).exoPlayer.mediaItemCount)
    }

    @Test
    fun alimentoLinkOpensTheDailyMessage() {
        assertTrue(tap("file:///android_asset/www/Alimento/index.html"))
        val screen = open<MensagemDiaria>(nextStarted())
        // MensagemDiaria makes its WebView the whole content view, so the WebView is the content
        // frame's first child.
        val shown = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/www/Alimento/index.html", shadowOf(shown).lastLoadedUrl)
        assertTrue(context.assets.open("www/Alimento/index.html").bufferedReader().readText().contains("Mensagem diária"))
    }

    @Test
    fun policyScreensStoreAndRemoveTheirKeys() {
        assertTrue(tap("file:///android_asset/www/PoliticaAnuncioMainActivity/index.html"))
        val ads = open<PoliticaAnuncioMainActivity>(nextStarted())
        ads.findViewById<Button>(R.id.aceitar).performClick()
        assertTrue(preferences.contains("Politica_de_Anuncio"))
        // Under Robolectric, finish() only marks the activity, so isFinishing is how the close
        // shows up.
        assertTrue(ads.isFinishing)

        // Clearing the toasts and launching a fresh menu shows the stored key switching the banner
        // to the personalised request.
        ShadowToast.reset()
        AppHost.launch()
        ShadowLooper.idleMainLooper()
        assertEquals("BANNER PERSONALIZADO CARREGADO", AppHost.latestToast())
        assertTrue(AppHost.loggedEvents().contains("Kotlin_Main_Personalizado_Falhou"))

        // The decline path is built straight from an intent, because the key it removes was stored
        // just above.
        val declined = open<PoliticaAnuncioMainActivity>(Intent(context, PoliticaAnuncioMainActivity::class.java))
        declined.findViewById<Button>(R.id.recusar).performClick()
        assertFalse(preferences.contains("Politica_de_Anuncio"))
        assertTrue(declined.isFinishing)

        assertTrue(tap("file:///android_asset/www/PoliticaPrivacidadeMainActivity/index.html"))
        val privacy = open<PoliticaPrivacidadeMainActivity>(nextStarted())
        privacy.findViewById<Button>(R.id.aceitar).performClick()
        assertTrue(preferences.contains("Politica_de_Privacidade_Chave"))
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun playerLinkWithoutAPlaylistOpensAnEmptyPlayer() {
        assertTrue(tap("file:///android_asset/www/PlayerActivity/index.html"))
        // Opened without a playlist, the player shows an empty list and posts no notification.
        val player = open<PlayerActivity>(nextStarted())
        // Idled so that any posted notification has been posted before the empty check.
        ShadowLooper.idleMainLooper()
        assertEquals(0, player.exoPlayer.mediaItemCount)
        assertTrue(shadowOf(player.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun marketLinkOpensTheStoreOrSaysItCouldNot() {
        val link = "market://details?id=com.calverio.calverio"
        // The link counts as handled even when no app can take it: nothing starts, and a plain
        // Toast reports the failure.
        assertTrue(tap(link))
        assertNull(nextStarted())
        assertEquals("Could not open Google Play", ShadowToast.getTextOfLatestToast())

        // Registering a resolver for exactly this view intent makes it resolvable, so the second
        // tap starts it.
        val store = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store.example"; name = "Store" }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)), store)
        assertTrue(tap(link))
        assertEquals(Uri.parse(link), nextStarted()!!.data)
    }

    @Test
    fun bannerHidesOnItsPagesAndShowsOnOthers() {
        for (url in listOf("file:///android_asset/www/Principal2/index.html", "file:///android_asset/www/Politica/index.html",
                "file:///android_asset/www/limparCache/index.html", "https://downloads.example/ContatoWhatsApp/",
                "mailto:contato@mail.example")) {
            // The banner is reset to VISIBLE before each link, so every pass proves the hide anew;
            // the URL is the assert message.
            adView.visibility = View.VISIBLE
            tap(url)
            assertEquals(url, View.GONE, adView.visibility)
        }
        // The menu's own index page is left to the WebView (false), and it brings the banner back.
        assertFalse(tap("file:///android_asset/www/index.html"))
        assertEquals(View.VISIBLE, adView.visibility)
    }

    @Test
    fun downloadAndMailLinksGoToAnOutsideApp() {
        for (url in listOf("https://downloads.example/materiais/", "mailto:contato@mail.example")) {
            assertTrue(tap(url))
            val intent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // With activity checks on, Robolectric throws when no activity resolves an intent; the tap
        // is still expected to return true, so a missing mail app does not break the menu.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(tap("mailto:contato@mail.example"))
    }

    @Test
    fun clearCacheDeletesEntriesAndThePrivacyKey() {
        // The menu is launched first, so anything its launch leaves in the cache is included in
        // the entry count.
        activity
        File(context.cacheDir, "a.tmp").writeText("a")
        File(context.cacheDir, "b.tmp").writeText("b")
        // commit writes synchronously, so the key is stored before the tap.
        preferences.edit().putBoolean("Politica_de_Privacidade_Chave", true).commit()
        // Toasts from the launch are cleared, so the count below sees only the cache clearing.
        ShadowToast.reset()
        val entries = context.cacheDir.list()!!.size

        assertTrue(tap("file:///android_asset/www/limparCache/index.html"))
        assertFalse(File(context.cacheDir, "a.tmp").exists() || File(context.cacheDir, "b.tmp").exists())
        // One toast is expected per deleted entry: the two files plus whatever the launch left
        // there.
        assertEquals(entries, ShadowToast.shownToastCount())
        assertFalse(preferences.contains("Politica_de_Privacidade_Chave"))
    }

    @Test
    fun shareLinkOpensTheChooserWithTheAppLinkAndMessage() {
        // The percent-encoded break tag in the message is expected to come out as a newline in the
        // shared text, as the last assert checks.
        assertTrue(tap("http://compartilhar.example/?message_to_share_instant=Bom%20dia%3Cbr%3EAt%C3%A9"))
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser's EXTRA_INTENT holds the actual send intent; the untyped getter is
        // deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(context.getString(R.string.link_do_aplicativo)))
        assertTrue(text.endsWith("Bom dia\nAté"))
    }

    @Test
    fun backWalksThePageHistoryThenAsksToLeave() {
        // With page history, a back press steps the WebView back once instead of showing the
        // dialog.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button only dismisses; idling lets the dismissal run before the checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        // A second back press with no history shows a fresh dialog, and its positive button
        // finishes the menu.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheScreenPausesThePageAudio() {
        val controller = AppHost.launch()
        // Pausing runs onPause, where the page's first audio element is expected to be paused by
        // script.
        controller.pause()
        assertEquals("document.getElementsByTagName('audio')[0].pause();",
            shadowOf(controller.get().findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript)
    }
}
