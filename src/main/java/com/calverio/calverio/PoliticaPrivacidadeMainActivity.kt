/*
 * Shows the privacy policy in the same layout as the ad policy, with only an accept button, and
 * records acceptance in the shared preferences file.
 */
package com.calverio.calverio

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calverio.calverio.helpers.SharedPrefsHelper

/**
 * Shows the privacy policy. Accepting stores "Politica_de_Privacidade_Chave", the key that the
 * menu's clear-cache link removes, and closes the screen.
 */
class PoliticaPrivacidadeMainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_politica)
        findViewById<TextView>(R.id.politica_texto).setText(R.string.politica_privacidade_texto)
        // With decline hidden, accepting or the back press are the only ways out, and nothing on
        // this screen removes the key.
        findViewById<Button>(R.id.recusar).visibility = View.GONE

        findViewById<Button>(R.id.aceitar).setOnClickListener {
            SharedPrefsHelper(this).sharedPreferences.edit().putBoolean("Politica_de_Privacidade_Chave", true).apply()
            finish()
        }
    }
}
