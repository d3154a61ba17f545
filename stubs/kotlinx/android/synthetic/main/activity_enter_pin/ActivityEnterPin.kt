// Stand-in for the kotlin-android-extensions view accessors of layout activity_enter_pin.
package kotlinx.android.synthetic.main.activity_enter_pin

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

private fun <T : View> Activity.viewById(name: String): T =
    findViewById<T>(resources.getIdentifier(name, "id", packageName))!!

val Activity.tv_title: TextView get() = viewById("tv_title")

val Activity.edit_pin: EditText get() = viewById("edit_pin")

val Activity.button: Button get() = viewById("button")
