// Stand-in for the Facebook Audience Network ad SDK, a service that is not rebuilt here. It answers on
// the main looper: a load fills with a placeholder ad unless `fill` is off, and show() reports the ad
// shown and then dismissed, since it has no ad screen.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

interface Ad

class AdError(val errorMessage: String)

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    private val main = Handler(Looper.getMainLooper())

    inner class LoadAdConfig {
        fun withAdListener(adListener: InterstitialAdListener) = apply { listener = adListener }
        fun build() = this
    }

    fun buildLoadAdConfig() = LoadAdConfig()

    fun loadAd(config: LoadAdConfig) {
        main.post { if (fill) listener?.onAdLoaded(this) else listener?.onError(this, AdError("No fill")) }
    }

    fun show(): Boolean {
        main.post {
            listener?.onInterstitialDisplayed(this)
            listener?.onInterstitialDismissed(this)
        }
        return true
    }

    fun destroy() {
        listener = null
    }

    companion object {
        @JvmField var fill = true
    }
}
