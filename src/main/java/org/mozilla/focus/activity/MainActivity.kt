package org.mozilla.focus.activity

import androidx.appcompat.app.AppCompatActivity

/** The browser's main screen, opened by the splash screen. */
class MainActivity : AppCompatActivity()
