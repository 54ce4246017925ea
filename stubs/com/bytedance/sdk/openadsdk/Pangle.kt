// Stand-in for the Pangle ad SDK, a service that is not rebuilt here. It answers on the main looper:
// init succeeds, a load fills with a placeholder ad unless `fill` is off, and show() reports the ad
// shown, clicked when `click` is on, and then dismissed, since it has no ad screen.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import android.os.Handler
import android.os.Looper

class PAGConfig {
    class Builder {
        fun appId(appId: String) = this
        fun appIcon(icon: Int) = this
        fun debugLog(debugLog: Boolean) = this
        fun supportMultiProcess(supportMultiProcess: Boolean) = this
        fun build() = PAGConfig()
    }
}

object PAGSdk {
    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String)
    }

    @JvmStatic
    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        Handler(Looper.getMainLooper()).post { callback.success() }
    }
}
