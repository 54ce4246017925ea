// Stand-in for androidx.webkit (not served here): a feature is supported when the host reports a
// current WebView package.
package androidx.webkit

import android.webkit.WebView

object WebViewFeature {
    const val PROXY_OVERRIDE = "PROXY_OVERRIDE"

    @JvmStatic
    fun isFeatureSupported(feature: String) = WebView.getCurrentWebViewPackage() != null
}
