// Plain stand-in for Google Mobile Ads: a service with no server here.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}
}
