// Stand-in for androidx.appcompat (not served here): Android's own Activity and AlertDialog.Builder.
package androidx.appcompat.app

import android.app.Activity
import android.content.Context

open class AppCompatActivity : Activity()

object AlertDialog {
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
