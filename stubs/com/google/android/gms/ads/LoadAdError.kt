// Stand-in for Google Mobile Ads' LoadAdError: why a load failed.
package com.google.android.gms.ads

/**
 * Keeps none of its arguments, unlike the real class, which exposes them through getters.
 */
class LoadAdError(code: Int, message: String, domain: String) {
    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
