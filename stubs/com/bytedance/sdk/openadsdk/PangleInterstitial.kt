// Stand-in for the Pangle ad SDK's interstitials; see Pangle.kt.
package com.bytedance.sdk.openadsdk.api.interstitial

import android.app.Activity
import android.os.Handler
import android.os.Looper

class PAGInterstitialRequest

interface PAGInterstitialAdLoadListener {
    fun onError(code: Int, message: String)
    fun onAdLoaded(ad: PAGInterstitialAd)
}

interface PAGInterstitialAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

class PAGInterstitialAd private constructor() {
    private var listener: PAGInterstitialAdInteractionListener? = null

    fun setAdInteractionListener(adListener: PAGInterstitialAdInteractionListener) {
        listener = adListener
    }

    fun show(activity: Activity) {
        main.post {
            listener?.onAdShowed()
            if (click) listener?.onAdClicked()
            listener?.onAdDismissed()
        }
    }

    companion object {
        @JvmField var fill = true
        @JvmField var click = false
        private val main = Handler(Looper.getMainLooper())

        @JvmStatic
        fun loadAd(slotId: String, request: PAGInterstitialRequest, listener: PAGInterstitialAdLoadListener) {
            // Ignores slotId and request and makes no network call, so only fill decides the
            // result, whereas the real SDK requests an ad from Pangle's servers.
            main.post { if (fill) listener.onAdLoaded(PAGInterstitialAd()) else listener.onError(20001, "No fill") }
        }
    }
}
