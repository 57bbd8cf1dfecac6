// Stand-in for Google Mobile Ads' MobileAds: holds the request configuration.
package com.google.android.gms.ads

object MobileAds {
    private var requestConfiguration: RequestConfiguration? = null

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        // Nothing reads this back, unlike the real getRequestConfiguration.
        requestConfiguration = configuration
    }
}
