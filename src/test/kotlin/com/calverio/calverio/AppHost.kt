/*
 * Brings the app up under Robolectric and reads back what it showed. launch runs the start-up
 * provider before building MainActivity from the launcher intent. intentFromMenu drives the menu's
 * WebView link handling, and the last two helpers read toasts and logged analytics events.
 * startProviders has to run before each launch so that WorkManager belongs to the current test's
 * application.
 */
package com.calverio.calverio

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric as Android would: the manifest's start-up provider first,
 * then the launcher activity from the manifest's launcher intent.
 */
object AppHost {
    fun startProviders() {
        // The WorkManager and start-up singletons outlive a test in the same JVM: forget them, so
        // that the provider initializes WorkManager again for this test's application.
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance")) {
            // These are private static fields, so each is made accessible and cleared through a
            // null receiver.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Creating the provider runs its onCreate, which is where androidx.startup runs its
        // initializers, WorkManager among them.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calverio.calverio.androidx-startup")
    }

    fun launcherIntent(): Intent {
        val application = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity for this
        // package.
        return application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    }

    fun launch(): ActivityController<MainActivity> {
        startProviders()
        return Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
    }

    /** Taps [url] in a newly launched menu and returns the intent that it started for [screen]. */
    fun intentFromMenu(url: String, screen: Class<*>): Intent {
        val menu = launch().get()
        val webView = menu.findViewById<WebView>(R.id.webView)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
        // The menu can start several activities, such as the permission request, so started
        // intents are drained until one names the wanted class. If none does, the sequence ends at
        // the first null and first throws.
        return generateSequence { shadowOf(menu).nextStartedActivity }.first { it.component?.className == screen.name }
    }

    /** The text of the latest CustomToast. */
    fun latestToast(): CharSequence? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text

    /** The events that the analytics stand-in wrote to the log, in order. */
    fun loggedEvents(): List<String> =
        ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.removePrefix("Logged event: ") }
}
