package com.calverio.calverio

import android.content.Intent
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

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
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calverio.calverio.androidx-startup")
    }

    fun launcherIntent(): Intent {
        val application = RuntimeEnvironment.getApplication()
        return application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    }

    fun launch(): ActivityController<MainActivity> {
        startProviders()
        return Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
    }

    /** The events that the analytics stand-in wrote to the log, in order. */
    fun loggedEvents(): List<String> =
        ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.removePrefix("Logged event: ") }
}
