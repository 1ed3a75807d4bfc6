/*
 * Clears FLAG_SECURE from the activity's window when the Compose DisposableEffect that set it is
 * disposed.
 */
package app.perplexity.computer.demo

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ClearWindowFlagOnDispose(private val activity: MainActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
