/*
 * Every instance opens the same private file by name, so screens that each create their own helper
 * share one set of keys.
 */
package com.calverio.calverio.helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * Access to the "preferences" file that MainActivity and PlayerActivity read.
 */
class SharedPrefsHelper(context: Context) {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
}
