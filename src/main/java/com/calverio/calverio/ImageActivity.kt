/*
 * Shows one bundled image with an optional caption: the URL's path is turned into an asset path,
 * decoded to a bitmap and set on the image view.
 */
package com.calverio.calverio

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the image of the "url" extra, an asset URL that may carry a query, with the "caption"
 * extra under it. Without a caption none shows.
 */
class ImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        // file:///android_asset/www/images/x.png?custom_caption=... -> www/images/x.png
        val assetPath = Uri.parse(intent.getStringExtra("url")).path!!.removePrefix("/android_asset/")
        // Uri.path has already dropped the query, so only the asset path reaches assets.open; use
        // closes the stream once decoding is done.
        val bitmap = assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
        findViewById<ImageView>(R.id.image).setImageBitmap(bitmap)

        val caption = intent.getStringExtra("caption")
        val captionView = findViewById<TextView>(R.id.caption)
        captionView.text = caption
        // GONE rather than INVISIBLE, so a missing caption takes no space in the layout.
        captionView.visibility = if (caption == null) View.GONE else View.VISIBLE
    }
}
