/*
 * Compose effect result that restores a saved window status bar color when disposed.
 */
package app.perplexity.feature.connectors

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

private class StatusBarColorRestorer(
    private val previous: Int?,
    private val window: Window,
) : DisposableEffectResult {
    override fun dispose() {
        // A null previous color leaves the window's color untouched.
        previous?.let { window.statusBarColor = it }
    }
}
