/*
 * Inflates activity_notificacao and keeps direct references to its time picker and two buttons, so
 * each view is looked up only once.
 */
package com.calverio.calverio.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TimePicker
import com.calverio.calverio.R

/**
 * The binding that view binding would generate for activity_notificacao (no generator runs in
 * this build), with the views that Notificacao uses.
 */
class ActivityNotificacaoBinding private constructor(
    val root: View,
    val timePicker: TimePicker,
    val btnDisableNotifications: Button,
    val doneFab: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityNotificacaoBinding {
            // A null parent with attachToRoot false returns the layout's own root, unattached, so
            // the caller decides where it goes.
            val root = inflater.inflate(R.layout.activity_notificacao, null, false)
            return ActivityNotificacaoBinding(
                root,
                root.findViewById(R.id.timePicker),
                root.findViewById(R.id.btnDisableNotifications),
                root.findViewById(R.id.doneFab)
            )
        }
    }
}
