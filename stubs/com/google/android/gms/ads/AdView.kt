// Stand-in for Google Mobile Ads' AdView: there is no ad network here, so every load ends in the
// listener's onAdFailedToLoad, delivered later on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    /**
     * Needs no ad size or ad unit id, which the real AdView requires before loading.
     */
    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdFailedToLoad(LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad network", "stub"))
        }
    }

    fun pause() {}

    fun resume() {}
}
