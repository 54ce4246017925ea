/*
 * Runs the splash screen under Robolectric against a MockWebServer that answers the status, http
 * and ssl lists, by default from the JSON files in stubs/backend, and checks each path the splash
 * can take: an update dialog, a stored proxy, a failure toast leading to MainActivity or the PIN
 * screen, and interstitial ads that end in MainActivity. Each test first swaps entries in
 * responses through serve and sets the static fill and click switches of the ad stubs, then calls
 * controller.setup(), which sends the requests. The server answers on its own thread and the ad
 * stubs post to the main looper, so tests poll with waitFor instead of asserting right after
 * setup.
 */
package org.mozilla.focus.mine.splash

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.preference.PreferenceManager
import com.amirarcane.lockscreen.activity.EnterPinActivity
import com.arvin.browser.R
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.facebook.ads.InterstitialAd
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.focus.activity.MainActivity
import org.mozilla.focus.utils.Shrink
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Bound in setUp to the port of the app's own status URL, so the app reaches it with no change
     * to its URLs; it must be started before setup() sends the first request.
     */
    private val server = MockWebServer()
    /**
     * Keyed by request path such as /http.json; a path with no entry gets 404 and serve(name,
     * null) gives 500. Filled on the test thread before setup() and only read by the server thread
     * after that.
     */
    private val responses = HashMap<String, MockResponse>()
    /**
     * Paths in arrival order, synchronized because the dispatcher adds to it from the server's
     * thread while the test reads it.
     */
    private val requested = Collections.synchronizedList(ArrayList<String>())
    private lateinit var controller: ActivityController<SplashActivity>

    @Before
    fun setUp() {
        // These switches are static, so they are reset here; otherwise a test that turns them off
        // would change every later test.
        InterstitialAd.fill = true
        PAGInterstitialAd.fill = true
        PAGInterstitialAd.click = false
        // With no WebView package the WebViewFeature stub reports PROXY_OVERRIDE unsupported,
        // which gives the default path that uses the http list; two tests set a package to take
        // the ssl path.
        ShadowWebView.setCurrentWebViewPackage(null)
        for (name in listOf("status", "http", "ssl")) serve(name, backend(name))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requested.add(request.path!!)
                return responses[request.path] ?: MockResponse().setResponseCode(404)
            }
        }
        controller = Robolectric.buildActivity(SplashActivity::class.java)
        server.start(URI(controller.get().updateStatusUrl()).port)
    }

    @After
    fun tearDown() {
        // Lets the app's requests end within the test, so that none reaches the next test's server.
        try {
            // Any of these three end states counts: a stored proxy, a toast or a dialog. A test
            // that reaches none of them fails here after 15 s.
            waitFor { proxy().contains("username") || ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null }
        } finally {
            server.shutdown()
        }
    }

    private fun backend(name: String) = File("stubs/backend/$name.json").readText()

    private fun serve(name: String, body: String?) {
        responses["/$name.json"] = if (body == null) MockResponse().setResponseCode(500) else MockResponse().setBody(body)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Wall-clock limit, because the server works on a real thread.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // idle() runs only the tasks already due on the paused main looper and does not move
            // its clock, so delayed tasks such as the ad delay stay pending; the sleep gives the
            // server thread time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun proxy() = controller.get().getSharedPreferences("proxy", Context.MODE_PRIVATE)

    /**
     * peek leaves the intent queued, unlike nextStartedActivity, so it can be called again.
     */
    private fun nextActivity() = shadowOf(controller.get()).peekNextStartedActivity()?.component?.className

    /** Waits for the stored proxy and checks that it is one entry of the list [name]. */
    private fun assertStoredFrom(name: String, username: String?) {
        waitFor { proxy().contains("username") }
        val list = JSONArray(backend(name))
        // single throws unless exactly one entry of this list has the stored host, so the stored
        // proxy must come from this list.
        val entry = (0 until list.length()).map { list.getJSONObject(it) }.single { it.getString("server") == proxy().getString("host", null) }
        // The port is a string in the JSON but is stored as an Int, for example "8080" becomes
        // 8080.
        assertEquals(entry.getString("port").toInt(), proxy().getInt("port", 0))
        assertEquals(entry.getString("password"), proxy().getString("password", null))
        // A non-null username replaces the entry's, for the ssl path where the app builds its own.
        assertEquals(username ?: entry.getString("username"), proxy().getString("username", null))
        assertTrue(requested.contains("/$name.json"))
    }

    @Test
    fun launchShowsSplashTurnsOnSuggestionsAndPassesPackageCheck() {
        val splash = controller.setup().get()
        assertNotNull(splash.findViewById(R.id.textView))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("pref_key_show_search_suggestions", false))
        assertFalse(splash.isFinishing)
        // The expected value is the MD5 digest of "abc", so every byte must be written as two
        // lowercase hex digits, leading zeros included.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Shrink.jtRaltPn("abc", "MD5"))
    }

    @Test
    fun updateStatusShowsDialogThatOpensUpdateOrExits() {
        // A status_7 of "1" brings up the update dialog, whose positive button opens the modern_7
        // link.
        serve("status", """[{"status_7": "1", "modern_7": "https://example.com/app"}]""")
        val splash = controller.setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update Available !", shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val update = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals("https://example.com/app", update.dataString)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(splash.isFinishing)
        // Only the status list was fetched: a pending update keeps the app from asking for a
        // proxy.
        assertEquals(listOf("/status.json"), requested)
    }

    @Test
    fun withoutProxyOverrideHttpListIsStoredWithItsOwnUsername() {
        // A status entry without update fields lets the app go on to the proxy list.
        serve("status", "[{}]")
        controller.setup()
        assertStoredFrom("http", null)
    }

    @Test
    fun withProxyOverrideAfterFailedStatusSslListIsStoredWithBuiltUsername() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        // A 500 for status does not stop the app: it still fetches the proxy list.
        serve("status", null)
        controller.setup()
        assertStoredFrom("ssl", controller.get().proxyUsername())
    }

    private fun proxyFailsAndOpensMain() {
        controller.setup()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Proxy Connection Failed!", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, nextActivity())
    }

    @Test
    fun fourFailedProxyRequestsToastAndOpenMain() {
        serve("http", null)
        proxyFailsAndOpensMain()
        // One first request and three retries, then the app gives up.
        assertEquals(4, requested.count { it == "/http.json" })
    }

    @Test
    fun emptySslListToastsAndOpensMain() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        serve("ssl", "[]")
        proxyFailsAndOpensMain()
    }

    @Test
    fun httpEntryWithoutUsernameToastsAndOpensMain() {
        // Without proxy override the username has to come from the entry, so an entry without one
        // counts as a failure.
        serve("http", """[{"server": "127.0.0.9", "port": "8080", "password": "p"}]""")
        proxyFailsAndOpensMain()
    }

    /** Stores the proxy, then checks that the ads wait 3 s and end in MainActivity. */
    private fun adsOpenMain() {
        controller.setup()
        assertStoredFrom("http", null)
        // idleFor moves simulated looper time, which waitFor never advances, so the 3 s count from
        // when the delay was posted, whatever the wall time. At 2900 ms nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(nextActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // nextStartedActivity takes the intent off the queue, so the null after it shows that only
        // one activity was started.
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        assertNull(nextActivity())
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun filledFanAdIsShownAndItsDismissalOpensMain() {
        adsOpenMain()
        assertTrue(ShadowLog.getLogsForTag("FAN_").any { it.msg == "onInterstitialDismissed: " })
    }

    @Test
    fun fanErrorFallsBackToPreloadedPangleAdThatIsClicked() {
        InterstitialAd.fill = false
        // FAN's no fill makes the app show the Pangle ad that was loaded earlier; click makes that
        // ad report a click before it is dismissed.
        PAGInterstitialAd.click = true
        adsOpenMain()
        assertTrue(ShadowLog.getLogsForTag("LAUNCHER_").any { it.msg == "Callback --> onAdDismissed" })
    }

    @Test
    fun withoutAnyAdMainOpensAfterTheDelay() {
        InterstitialAd.fill = false
        PAGInterstitialAd.fill = false
        adsOpenMain()
    }

    /** With the passcode on, failed proxy requests lead to the PIN screen. */
    private fun startPinScreen(): Intent {
        // commit() writes at once, so the flag is set before setup() reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_passcode", true).commit()
        serve("http", null)
        controller.setup()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(EnterPinActivity::class.java.name, started.intent.component?.className)
        assertEquals(1, started.intent.getIntExtra("pin_state", 0))
        // The returned intent is passed to receiveResult, which delivers the result only for an
        // activity started with that same intent.
        assertEquals(22, started.requestCode)
        return started.intent
    }

    @Test
    fun passcodeOkOpensMain() {
        shadowOf(controller.get()).receiveResult(startPinScreen(), Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, nextActivity())
    }

    @Test
    fun passcodeCancelledFinishesSplash() {
        shadowOf(controller.get()).receiveResult(startPinScreen(), Activity.RESULT_CANCELED, null)
        // On a cancelled PIN check MainActivity is not the next started activity, unlike after
        // RESULT_OK, and the splash finishes.
        assertEquals(EnterPinActivity::class.java.name, nextActivity())
        assertTrue(controller.get().isFinishing)
    }
}
