// Stand-in for Google Mobile Ads' RequestConfiguration: the test device ids for ad requests.
package com.google.android.gms.ads

/**
 * Unlike the real class, gives no getter for reading the ids back.
 */
class RequestConfiguration private constructor(private val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()

        fun setTestDeviceIds(testDeviceIds: List<String>?): Builder {
            this.testDeviceIds = testDeviceIds ?: emptyList()
            return this
        }

        fun build(): RequestConfiguration = RequestConfiguration(testDeviceIds)
    }
}
