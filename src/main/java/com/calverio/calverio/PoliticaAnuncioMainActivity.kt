/*
 * Fills the shared policy layout with the ad policy text and writes the user's choice to the one
 * preferences file through SharedPrefsHelper, so the choice outlasts this screen.
 */
package com.calverio.calverio

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calverio.calverio.helpers.SharedPrefsHelper

/**
 * Shows the ad policy. Accepting stores "Politica_de_Anuncio", which makes MainActivity and
 * PlayerActivity load the personalised banner; declining removes it. Both close the screen.
 */
class PoliticaAnuncioMainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_politica)
        findViewById<TextView>(R.id.politica_texto).setText(R.string.politica_anuncio_texto)
        val preferences = SharedPrefsHelper(this).sharedPreferences

        findViewById<Button>(R.id.aceitar).setOnClickListener {
            // apply writes to disk in the background, but the in-memory preferences hold the key
            // at once, so the next screen reads it.
            preferences.edit().putBoolean("Politica_de_Anuncio", true).apply()
            finish()
        }
        findViewById<Button>(R.id.recusar).setOnClickListener {
            // The key is removed rather than set to false, so a later contains check reports no
            // consent.
            preferences.edit().remove("Politica_de_Anuncio").apply()
            finish()
        }
    }
}
