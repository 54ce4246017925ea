/*
 * Runs the splash screen under Robolectric without starting a server or stubbing any response,
 * advances the main looper in 100 ms steps of simulated time until an activity is queued to start
 * or 20 s of wall time pass, then prints the splash text, any dialog title, the stored proxy, the
 * next activity and the latest toast, asserting nothing.
 */
package org.mozilla.focus.mine.splash

import android.content.Context
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Starts the app at its splash screen against the backend in the README, and prints what it did. */
@RunWith(RobolectricTestRunner::class)
class SplashLauncher {
    @Test
    fun launch() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 20_000
        // Stops early once any activity is queued, either MainActivity or the PIN screen; idleFor
        // also runs delayed tasks such as the ad delay.
        while (System.currentTimeMillis() < end && shadowOf(splash).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val proxy = splash.getSharedPreferences("proxy", Context.MODE_PRIVATE)
        println("splash text: " + splash.findViewById<android.widget.TextView>(com.arvin.browser.R.id.textView)?.text)
        println("dialog: " + ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title })
        println("proxy: " + proxy.getString("host", null) + ":" + proxy.getInt("port", 0) + " user " + proxy.getString("username", null))
        println("next activity: " + shadowOf(splash).peekNextStartedActivity()?.component?.className)
        println("toast: " + ShadowToast.getTextOfLatestToast())
    }
}
