// Stand-in for the one extension of androidx.core:core-ktx that this library calls; that package is
// not served by the registries reachable here. Written from its caller, AndroidKeyValueStorage.
package androidx.core.content

import android.content.SharedPreferences

/**
 * Runs [action] on an editor of these preferences, then applies the changes asynchronously.
 */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
