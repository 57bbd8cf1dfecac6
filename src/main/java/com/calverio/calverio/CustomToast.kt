/*
 * Builds, but does not show, a Toast whose view is inflated from custom_toast with the text placed
 * in toast_text; AppHost.latestToast reads the text back from that same view.
 */
package com.calverio.calverio

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

/**
 * A Toast with its own small layout that shows the text.
 */
object CustomToast {
    fun makeText(context: Context, text: CharSequence, duration: Int): Toast {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)
        view.findViewById<TextView>(R.id.toast_text).text = text
        val toast = Toast(context)
        toast.duration = duration
        toast.view = view
        return toast
    }
}
