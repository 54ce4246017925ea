/*
 * Turns on search suggestions by writing true under pref_key_show_search_suggestions in the
 * default SharedPreferences, saved asynchronously through apply().
 */
package org.mozilla.focus.searchsuggestions

import android.content.Context
import android.preference.PreferenceManager

class SearchSuggestionsPreferences(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun enableSearchSuggestions() {
        preferences.edit().putBoolean("pref_key_show_search_suggestions", true).apply()
    }
}
