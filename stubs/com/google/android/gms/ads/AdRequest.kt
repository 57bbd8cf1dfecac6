// Stand-in for Google Mobile Ads' AdRequest: the request that AdView.loadAd takes.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor() {
    class Builder {
        /**
         * Ignores both arguments, unlike the real builder, which attaches the extras to the
         * request.
         */
        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}
