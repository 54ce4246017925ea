/*
 * Runs the launch screen: it starts the ad and messaging SDKs, asks a remote status endpoint
 * whether an update is required, and otherwise fetches a proxy list and writes one chosen entry
 * into Pref. Control moves through callbacks: the status response leads to showUpdateDialog or
 * loadProxy, loadProxy picks loadSsl or loadHttp, a stored proxy leads after a delay to loadAds,
 * and the proxy and ad paths end in toMain. The Pangle interstitial is preloaded on its own from
 * onCreate and kept in pInterstitialAd, so it only serves as a fallback if it finished loading
 * before the Facebook interstitial fails. toMain either opens MainActivity or first asks for a PIN
 * through EnterPinActivity, whose result is handled in onActivityResult.
 */
package org.mozilla.focus.mine.splash

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewFeature

import com.amirarcane.lockscreen.activity.EnterPinActivity
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.arvin.browser.R
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.MobileAds
import com.google.firebase.messaging.FirebaseMessaging

import java.util.Random

import org.json.JSONArray
import org.json.JSONException
import org.mozilla.focus.activity.MainActivity
import org.mozilla.focus.mine.proxy.Pref
import org.mozilla.focus.searchsuggestions.SearchSuggestionsPreferences
import org.mozilla.focus.utils.Shrink

class SplashActivity : AppCompatActivity() {
    private var text: TextView? = null
    /**
     * Created in onCreate but loaded only after a proxy entry has been stored; it is released in
     * onDestroy.
     */
    private var fInterstitialAd: InterstitialAd? = null
    /**
     * Set only by the Pangle load callback and cleared right after one show, so each preloaded ad
     * is shown at most once.
     */
    private var pInterstitialAd: PAGInterstitialAd? = null
    private var fanFreeze = true
    /**
     * Incremented on each network failure of the proxy request. Because the check is retry <= 2,
     * the values 0, 1 and 2 each trigger another attempt, so at most four requests are made before
     * giving up.
     */
    private var retry = 0
    private lateinit var pref: Pref
    /**
     * Assigned first in onCreate because the status, proxy and retry requests are all queued onto
     * it.
     */
    private lateinit var requestQueue : RequestQueue
    private lateinit var sf: SharedPreferences

    /**
     * Native methods bound from the library loaded in the companion object; they supply the
     * endpoint addresses and the username used for SSL proxy entries.
     */
    public external fun updateStatusUrl(): String
    public external fun proxySsl(): String
    public external fun proxyHttp(): String
    public external fun proxyUsername(): String

    companion object {
        /**
         * Runs once when the class is initialised, before any instance exists, so the native
         * library is in place before the external methods are first called.
         */
        init {
            System.loadLibrary("native-lib")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        requestQueue = Volley.newRequestQueue(this)

        // Only the init success callback starts the Pangle interstitial preload, so a failed init
        // leaves pInterstitialAd null and showPangleInterstitial goes straight to the main screen.
        val pAdConfig = PAGConfig.Builder()
            .appId("YOUR_PANGLE_APP_ID")
            .appIcon(R.mipmap.ic_launcher)
            .debugLog(true)
            .supportMultiProcess(false)
            .build()

        PAGSdk.init(this, pAdConfig, object : PAGSdk.PAGInitCallback {
            override fun success() {
                Log.i("LAUNCHER_", "pangle init success: ")
                loadPangleInterstitial()
            }

            override fun fail(code: Int, msg: String) {
                Log.i("LAUNCHER_", "pangle init fail: $code $msg")
            }
        })

        // Closes the app when the package signature hash does not match
        val serialBefore: String =
            Shrink.jtRaltPn(packageName, "MD5")
        if (serialBefore[25] != '4') {
            finishAffinity()
        }

        MobileAds.initialize(this)
        FirebaseMessaging.getInstance().subscribeToTopic("main")
        pref = Pref(applicationContext)
        text = findViewById(R.id.textView)

        fInterstitialAd = InterstitialAd(this, "YOUR_FAN_PLACEMENT_ID")
        val searchSuggestion = SearchSuggestionsPreferences(this)
        searchSuggestion.enableSearchSuggestions()
        // Must be assigned before the status request is queued, because toMain reads sf from every
        // callback path that ends there.
        sf = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // The endpoint answers with an array whose first object carries the flags. Volley delivers
        // responses on the main thread, so these callbacks may show dialogs and start activities.
        val requestStatus = JsonArrayRequest(Request.Method.GET, updateStatusUrl(), null as JSONArray?, { response ->
            try {
                val getDataObject = response.getJSONObject(0)
                // A status_7 value of "1" shows the update dialog and skips proxy loading
                // entirely. A network error or an unreadable status still goes on to load the proxy.
                if (getDataObject.getString("status_7") == "1"){
                    val mUrl: String = getDataObject.getString("modern_7")
                    showUpdateDialog(mUrl)
                } else {
                    loadProxy()
                }
            } catch (e: JSONException){
                Log.d("SplashApp","Error ngab "+ e)
                loadProxy()
            }
        }, {
            loadProxy()
            Log.d("SplashApp","Error ngab "+ it.message)
        })
        requestQueue.add(requestStatus)
    }

    /**
     * The dialog cannot be cancelled, so the user must either open mUrl in an external viewer or
     * close the activity. The Update button does not finish the splash.
     */
    private fun showUpdateDialog(mUrl: String) {
        AlertDialog.Builder(this)
            .setTitle("Update Available !")
            .setMessage("Pembaruan aplikasi telah tersedia.\nUpdate sekarang")
            .setCancelable(false)
            .setPositiveButton("Update"){ _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)))
            }
            .setNegativeButton("Exit"){ _, _ -> finish() }
            .show()
    }

    /**
     * WebView support for PROXY_OVERRIDE decides the source: if supported, the entry comes from
     * the SSL list, otherwise from the HTTP list.
     */
    private fun loadProxy() {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)){
                loadSsl()
            } else {
                loadHttp()
            }
    }

    private fun loadSsl() {
        val requestProxy = JsonArrayRequest(Request.Method.GET, proxySsl(), null as JSONArray?, { response ->
            try {
                // Picks one entry uniformly at random. For example, with 5 entries the index is 0
                // to 4. An empty array or an unusable entry ends like a failed request.
                val getDataObject = response.getJSONObject(Random().nextInt(response.length()))
                // Each field of the chosen entry is stored separately. The port is parsed from a
                // string, so a non-numeric value throws and lands in the catch below. The username
                // comes from proxyUsername rather than from the entry.
                pref.setHost(getDataObject.getString("server"))
                pref.setPort(Integer.parseInt(getDataObject.getString("port")))
                pref.setPassword(getDataObject.getString("password"))
                pref.setUsername(proxyUsername())

                // Waits three seconds before loading the interstitial. The Handler is created on
                // the main thread inside the Volley callback, so runOnUiThread runs its block
                // immediately.
                android.os.Handler().postDelayed({
                    Log.i("LAUNCHER_", "loadProxy: delay")
                    runOnUiThread {
                        loadAds()
                    }
                }, 3000)

            } catch (e: Exception){
                Log.d("SplashApp","Error ngab "+ e)
                Toast.makeText(this,"Proxy Connection Failed!",Toast.LENGTH_LONG).show()
                toMain()
            }
        }, {
            // A network error retries the same endpoint. For example, the first failure moves
            // retry from 0 to 1 and requeues the request; the fourth failure, at retry 3, shows
            // the toast and opens the main screen.
            if (retry <= 2){
                retry++
                loadSsl()
                Log.d("RETRY_","loadProxy: $retry")
            } else {
                Toast.makeText(this,"Proxy Connection Failed!",Toast.LENGTH_LONG).show()
                toMain()
            }
        }
        )
        requestQueue.add(requestProxy)
    }

    /**
     * Follows the same flow as loadSsl, including the delay, the catch and the shared retry
     * counter, but reads the username from each entry instead of the native method.
     */
    private fun loadHttp() {
        val requestProxy = JsonArrayRequest(Request.Method.GET, proxyHttp(), null as JSONArray?, { response ->
            try {
                val getDataObject = response.getJSONObject(Random().nextInt(response.length()))
                pref.setHost(getDataObject.getString("server"))
                pref.setPort(Integer.parseInt(getDataObject.getString("port")))
                pref.setPassword(getDataObject.getString("password"))
                pref.setUsername(getDataObject.getString("username"))

                android.os.Handler().postDelayed({
                    Log.i("LAUNCHER_", "loadProxy: delay")
                    runOnUiThread {
                        loadAds()
                    }
                }, 3000)

            } catch (e: Exception){
                Log.d("SplashApp","Error ngab "+ e)
                Toast.makeText(this,"Proxy Connection Failed!",Toast.LENGTH_LONG).show()
                toMain()
            }
        }, {
            if (retry <= 2){
                retry++
                loadHttp()
                Log.d("RETRY_","loadProxy: $retry")
            } else {
                Toast.makeText(this,"Proxy Connection Failed!",Toast.LENGTH_LONG).show()
            toMain()
            }
        }
        )
        requestQueue.add(requestProxy)
    }

    /**
     * Starts the Facebook interstitial chain. A loaded ad is shown straight away and its dismissal
     * opens the main screen; a load error falls back to the Pangle ad preloaded from onCreate.
     */
    private fun loadAds() {
        Log.d("LAUNCHER_", "loadAds: ")
        val interstitialAdListener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.d("FAN_", "onInterstitialDisplayed: ")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                Log.d("FAN_", "onInterstitialDismissed: ")
                toMain()
            }

            override fun onError(ad: Ad, adError: AdError) {
                fanFreeze = false
                Log.d("FAN_", "onError: " + adError.errorMessage)
                showPangleInterstitial()
            }

            override fun onAdLoaded(ad: Ad) {
                Log.d("FAN_", "onAdLoaded: ")
                fanFreeze = false
                fInterstitialAd?.show()
            }

            override fun onAdClicked(ad: Ad) {
                Log.d("FAN_", "onAdClicked: ")
            }

            override fun onLoggingImpression(ad: Ad) {
                Log.d("FAN_", "onLoggingImpression: ")
            }
        }

        fInterstitialAd?.loadAd(fInterstitialAd!!.buildLoadAdConfig()
            .withAdListener(interstitialAdListener)
            .build())
    }

    /**
     * Called only from the Pangle init success callback and runs independently of the proxy flow,
     * so whether an ad is ready when loadAds fails depends on timing.
     */
    private fun loadPangleInterstitial(){
        val request = PAGInterstitialRequest()
        PAGInterstitialAd.loadAd("YOUR_PANGLE_SLOT_ID", request, object : PAGInterstitialAdLoadListener {
            override fun onError(code: Int, message: String) {
                Log.e(
                    "LAUNCHER_",
                    "Callback --> onError: $code, $message"
                )
                // A Pangle load failure leaves pInterstitialAd null, so showPangleInterstitial
                // opens the main screen directly.
            }

            override fun onAdLoaded(ad: PAGInterstitialAd) {
                Log.i("LAUNCHER_", "Callback --> onAdLoaded")
                pInterstitialAd = ad
            }
        })
    }

    /**
     * The listener is set before show so that a dismissal reaches toMain. Nulling the field right
     * after show stops a later fallback from reusing the same ad.
     */
    private fun showPangleInterstitial() {
        if (pInterstitialAd != null) {
            pInterstitialAd?.setAdInteractionListener(object : PAGInterstitialAdInteractionListener{
                override fun onAdShowed() {
                    Log.d("LAUNCHER_", "Callback --> onAdShowed")
                }

                override fun onAdClicked() {
                    Log.d("LAUNCHER_", "Callback --> onAdClicked")
                }

                override fun onAdDismissed() {
                    Log.d("LAUNCHER_", "Callback --> onAdDismissed")
                    toMain()
                }
            })
            pInterstitialAd?.show(this)
            pInterstitialAd = null
        } else {
            toMain()
        }
    }

    /**
     * When the passcode preference is unset, this opens MainActivity and finishes the splash. When
     * it is set, it starts EnterPinActivity with pin_state 1 and request code 22, and keeps the
     * splash alive so onActivityResult can decide what happens next.
     */
    private fun toMain(){
        if (!sf.getBoolean("pref_key_passcode",false)) {
            startActivity(Intent(applicationContext, MainActivity::class.java))
            finish()
        } else {
            val intent = Intent(applicationContext, EnterPinActivity::class.java)
            intent.putExtra("pin_state", 1)
            startActivityForResult(intent, 22)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("SplashApp", "onActivityResult: $requestCode -1")

        // Only request code 22 is handled. A PIN success opens MainActivity, while RESULT_CANCELED
        // or RESULT_FIRST_USER closes the splash; any other result code leaves it open.
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (requestCode ==  22) {
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                    finish()
                }
            }
            Activity.RESULT_CANCELED -> {
                if (requestCode ==  22) finish()
            }
            Activity.RESULT_FIRST_USER -> {
                if (requestCode ==  22) finish()
            }
        }
    }

    override fun onDestroy() {
        // Releases the Facebook interstitial before the activity is torn down.
        fInterstitialAd?.destroy()
        super.onDestroy()
    }
}
