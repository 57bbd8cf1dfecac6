// Stand-in for Google Mobile Ads' AdMobAdapter: the adapter class that keys an ad request's extras.
package com.google.ads.mediation.admob

class AdMobAdapter
