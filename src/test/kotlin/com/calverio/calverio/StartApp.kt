/*
 * Launches the activity through AppHost, lets the main looper run its queued work, then prints the
 * activity's class name, the URL the WebView last loaded, whether the banner is visible along with
 * the logged events, and the latest toast.
 */
package com.calverio.calverio

import android.view.View
import android.webkit.WebView
import com.google.android.gms.ads.AdView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start (README): launches MainActivity from the manifest's launcher intent under
 * Robolectric and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = AppHost.launch().get()
        // Without this step, the failed-load callback that the stub AdView posts to the main
        // looper would not have run before the banner is checked.
        ShadowLooper.idleMainLooper()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val adView = activity.findViewById<AdView>(R.id.adView)
        println("Screen: ${activity.javaClass.simpleName}")
        println("Menu page: ${shadowOf(webView).lastLoadedUrl}")
        println("Banner: ${if (adView.visibility == View.VISIBLE) "shown" else "hidden"}, events: ${AppHost.loggedEvents()}")
        println("Toast: ${AppHost.latestToast()}")
    }
}
