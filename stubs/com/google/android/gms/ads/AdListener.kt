// Stand-in for Google Mobile Ads' AdListener: the callbacks of an AdView's load.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
