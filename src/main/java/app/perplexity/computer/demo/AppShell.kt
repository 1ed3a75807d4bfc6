/*
 * Holds the shell's shared colour palette and two composables: a navigation bar built from a fixed
 * destination list, and a centred status message. AppNavigationMenu walks menuDestinations in
 * order and compares each entry's class with the current destination. It reports taps through
 * onNavigate and leaves the navigation itself to the caller. In dark theme the bar and labels swap
 * Ink and Background, while the selected label uses Accent in both themes. AppStatusScreen has no
 * state of its own and draws only the text it is given.
 */
package app.perplexity.computer.demo

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Fixed colours for the shell composables. The navigation bar swaps Ink and Background between bar
 * and label by theme, and the status screen uses Ink for the headline and Muted for the body.
 */
object PerplexityPalette {
    val Background = Color(0xFFFCFBF8)
    val Ink = Color(0xFF22221F)
    val Muted = Color(0xFF777671)
    val Accent = Color(0xFF20808D)
}

/**
 * The ten top-level destinations in menu order. Computer and Chat open at their roots.
 */
private val menuDestinations: List<Pair<AppDestination, String>> = listOf(
    AppDestination.Computer() to "Computer",
    AppDestination.Chat() to "Chat",
    AppDestination.Assistant to "Assistant",
    AppDestination.Discover to "Discover",
    AppDestination.Artifacts to "Artifacts",
    AppDestination.Connectors to "Connectors",
    AppDestination.Skills to "Skills",
    AppDestination.Finance to "Finance",
    AppDestination.Subscription to "Subscription",
    AppDestination.System to "System",
)

/**
 * A scrollable bar with one labelled item per top-level destination. An item counts as selected
 * when the current destination is of its kind, so a Computer task still selects Computer.
 */
@Composable
fun AppNavigationMenu(
    destination: AppDestination,
    darkTheme: Boolean,
    onNavigate: (AppDestination) -> Unit
) {
    // Bar and label colours mirror each other: the bar is Ink with Background labels in dark
    // theme, and the reverse otherwise, so labels keep contrast either way.
    val barColor = if (darkTheme) PerplexityPalette.Ink else PerplexityPalette.Background
    val labelColor = if (darkTheme) PerplexityPalette.Background else PerplexityPalette.Ink
    // The background comes before navigationBarsPadding, so the bar colour also fills the system
    // inset. The inset comes before horizontalScroll, so it stays fixed while the items scroll.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(barColor)
            .navigationBarsPadding()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A tap sends the menu's own instance, never the current destination, so tapping the item
        // that is already selected still calls onNavigate.
        menuDestinations.forEach { (item, label) ->
            val isSelected = item::class == destination::class
            // The semantics flag gives accessibility services the same selection that the colour
            // and weight show.
            TextButton(
                onClick = { onNavigate(item) },
                modifier = Modifier.semantics { selected = isSelected }
            ) {
                // Selection changes both colour and weight, so it is still visible where Accent
                // and the unselected colour are close.
                Text(
                    text = label,
                    color = if (isSelected) PerplexityPalette.Accent else labelColor,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/**
 * A centred full-screen message, such as the one shown while a stored session is checked.
 */
@Composable
fun AppStatusScreen(
    modifier: Modifier = Modifier,
    headline: String,
    body: String
) {
    // The caller's modifier is extended rather than replaced, and Center alignment keeps the
    // column in the middle whatever the text length.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Headline and body colours are fixed palette values and do not follow the theme.
            Text(text = headline, color = PerplexityPalette.Ink, style = MaterialTheme.typography.headlineSmall)
            Text(text = body, color = PerplexityPalette.Muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
