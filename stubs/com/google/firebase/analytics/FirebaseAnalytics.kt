// Stand-in for Firebase Analytics: there is no analytics service here, so logEvent writes the
// event's name to the log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    /**
     * Ignores params, which the real SDK sends along with the event.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "Logged event: $name")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
