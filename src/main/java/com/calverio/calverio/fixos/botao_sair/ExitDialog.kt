/*
 * Takes the activity as a parameter so any screen can reuse the dialog; all texts come from string
 * resources, and dismissing leaves the activity running.
 */
package com.calverio.calverio.fixos.botao_sair

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.calverio.calverio.R

/**
 * Asks whether to leave the app: yes finishes the activity, no closes the dialog.
 */
fun showExitDialog(activity: Activity) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.sair_titulo)
        .setMessage(R.string.sair_mensagem)
        .setPositiveButton(R.string.sim) { _, _ -> activity.finish() }
        .setNegativeButton(R.string.nao) { dialog, _ -> dialog.dismiss() }
        .show()
}
