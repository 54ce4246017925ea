package org.mozilla.focus.mine.proxy

import android.content.Context

/** Stores the proxy that the splash screen picked in the app's "proxy" SharedPreferences. */
class Pref(context: Context) {
    private val prefs = context.getSharedPreferences("proxy", Context.MODE_PRIVATE)

    fun setHost(host: String) = prefs.edit().putString("host", host).apply()

    fun setPort(port: Int) = prefs.edit().putInt("port", port).apply()

    fun setPassword(password: String) = prefs.edit().putString("password", password).apply()

    fun setUsername(username: String) = prefs.edit().putString("username", username).apply()
}
