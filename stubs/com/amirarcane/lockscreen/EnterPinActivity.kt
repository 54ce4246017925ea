// Plain stand-in for the PIN lock screen library: leaving it answers RESULT_CANCELED, an Activity's default.
package com.amirarcane.lockscreen.activity

import android.app.Activity

class EnterPinActivity : Activity()
