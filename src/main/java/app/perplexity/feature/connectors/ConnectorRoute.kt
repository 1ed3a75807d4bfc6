/*
 * Shows a sheet-style screen that lists connectors from the view model's state and turns taps,
 * lifecycle resumes and browser-launch results into intents sent back to it. ConnectorRoute
 * collects the state, dispatches Load once, and opens state.browserUrl in an external activity
 * whenever it changes, reporting BrowserOpened or BrowserOpenFailed. While composed it tints the
 * status bar and restores the previous colour on disposal. The list is filtered and ordered
 * through connectorRank, and each row dispatches Connect with its connector's id. The search field
 * and category chips have no handlers.
 */
package app.perplexity.feature.connectors

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.perplexity.core.data.ConnectorInfo
import java.net.URI

@Composable
fun ConnectorRoute(viewModel: ConnectorViewModel, onBack: () -> Unit) {
  val state by viewModel.state.collectAsStateWithLifecycle()
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  // Keyed on Unit, so Load is dispatched once each time this composable enters composition, not on
  // every recomposition.
  LaunchedEffect(Unit) { viewModel.dispatch(ConnectorIntent.Load) }
  // Restarts only when browserUrl changes value. A null url does nothing, and a url that stays the
  // same does not trigger a second launch.
  LaunchedEffect(state.browserUrl) {
    val url = state.browserUrl ?: return@LaunchedEffect
    // A url rejected by isAllowedConnectorBrowserUrl gives a null intent, which the check below
    // handles the same way as an intent no activity can resolve.
    val intent = url.takeIf(::isAllowedConnectorBrowserUrl)?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
    if (intent?.resolveActivity(context.packageManager) == null) {
      viewModel.dispatch(ConnectorIntent.BrowserOpenFailed)
    } else {
      // startActivity can still throw after resolution succeeds; runCatching turns that into
      // BrowserOpenFailed instead of a crash.
      runCatching { context.startActivity(intent) }
        .onSuccess { viewModel.dispatch(ConnectorIntent.BrowserOpened) }
        .onFailure { viewModel.dispatch(ConnectorIntent.BrowserOpenFailed) }
    }
  }
  // Every ON_RESUME dispatches AppResumed, including a return from the browser opened above.
  // Keying on lifecycleOwner moves the observer to a new owner if it changes.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) viewModel.dispatch(ConnectorIntent.AppResumed)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops AppResumed from being dispatched after this screen
    // leaves composition.
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }
  // Tint the status bar to match the sheet's backdrop while this screen is shown.
  DisposableEffect(context) {
    // If the context is not an Activity, window is null and both the tint and the restore are
    // skipped.
    val activity = context as? Activity
    val window = activity?.window
    val previousStatusBarColor = window?.statusBarColor
    window?.statusBarColor = android.graphics.Color.rgb(69, 69, 69)
    // When no colour was saved, onDispose returns without writing anything.
    onDispose { window?.statusBarColor = previousStatusBarColor ?: return@onDispose }
  }
  // The backdrop uses the same grey as the status bar tint: rgb(69, 69, 69) is 0x45 in each
  // channel.
  Box(Modifier.fillMaxSize().background(Color(0xFF454545)), contentAlignment = Alignment.TopStart) {
    Column(
      Modifier.fillMaxSize().background(Color(0xFFFCFBF8), RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)).padding(top = 8.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Box(Modifier.width(42.dp).height(5.dp).background(Color(0xFF92928D), CircleShape).align(Alignment.CenterHorizontally))
      Row(Modifier.fillMaxWidth().padding(start = 18.dp, top = 10.dp, end = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Connectors", modifier = Modifier.weight(1f), fontSize = 21.sp, fontWeight = FontWeight.Medium, color = Color(0xFF24231F))
        Box(Modifier.size(48.dp).background(Color(0xFFF0EFEC), CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
          Icon(Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(27.dp), tint = Color(0xFF24231F))
        }
      }
      Text("Connect your apps and services so Computer can access and act on your data.", modifier = Modifier.padding(start = 18.dp, top = 3.dp, end = 18.dp, bottom = 12.dp), fontSize = 15.sp, lineHeight = 21.sp, color = Color(0xFF292824))
      Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp).height(56.dp).background(Color(0xFFEFEEEB), RoundedCornerShape(18.dp)).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color(0xFF6F6E69))
        Text("Search connectors", modifier = Modifier.padding(start = 16.dp), fontSize = 19.sp, color = Color(0xFF777671))
      }
      // The chips are display only: "Popular" is always drawn as selected, and none of them
      // filters the list.
      Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) { ConnectorChip("Popular", true); ConnectorChip("All", false); ConnectorChip("Connected", false); ConnectorChip("Productivity", false); ConnectorChip("Legal", false); ConnectorChip("Finance", false) }
      when {
        // The spinner replaces the list only while nothing is loaded yet. A reload with connectors
        // present keeps the list on screen.
        state.loading && state.connectors.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Color(0xFF087E86)) }
        // The full error with Retry is shown only when the list is empty. With connectors present,
        // the error is shown as the list's first item instead.
        state.error != null && state.connectors.isEmpty() -> Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) { Text(state.error!!, color = Color(0xFFB43B51)); Button(onClick = { viewModel.dispatch(ConnectorIntent.Retry) }) { Text("Retry") } }
        else -> LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 2.dp)) {
          state.error?.let { error -> item { ConnectorRouteErrorItem(error) } }
          // Only preferred connectors are listed, ordered by their position here.
          val preferred = listOf("gmail", "google drive", "dropbox", "box", "notion", "outlook", "github", "asana", "slack", "jira")
          // For example, "Google Drive", "Gmail", "Dropbox Business" and "Boxed" rank 1, 0, 2 and
          // -1. "Boxed" is dropped, and the rest show as Gmail, Google Drive, Dropbox Business.
          // sortedBy is stable, so connectors with the same rank keep their incoming order.
          val visible = state.connectors
            .mapNotNull { connector -> connectorRank(connector.name, preferred).takeIf { it >= 0 }?.let { it to connector } }
            .sortedBy { it.first }.map { it.second }
          // Rows are keyed by id, so LazyColumn needs the ids to be unique; a duplicate key makes
          // it throw. The whole visible list is passed to each row so that the row can tell
          // whether it is last.
          items(visible, key = { it.id }) { ConnectorRouteItem(visible, viewModel, state, it) }
        }
      }
    }
  }
}

@Composable
private fun ConnectorChip(label: String, selected: Boolean) {
  Surface(
    shape = RoundedCornerShape(16.dp),
    color = if (selected) Color(0xFF24231F) else Color.Transparent,
    contentColor = if (selected) Color.White else Color(0xFF292824),
    border = if (selected) null else BorderStroke(1.dp, Color(0xFFD9D8D3)),
  ) {
    Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 15.sp)
  }
}

// One row of the preferred list: the connector's initial on its brand colour, its name and
// description, then its state: Connected, a spinner while its connect request runs, or Connect.
@Composable
private fun ConnectorRouteItem(visible: List<ConnectorInfo>, viewModel: ConnectorViewModel, state: ConnectorUiState, connector: ConnectorInfo) {
  Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.size(40.dp).background(connectorColor(connector.name), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
      // An empty name gives an empty badge, because take(1) returns "".
      Text(connector.name.take(1).uppercase(), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
    }
    Column(Modifier.weight(1f).padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
      Text(connector.name, fontSize = 17.sp, fontWeight = FontWeight.Medium, color = Color(0xFF24231F))
      if (connector.description.isNotBlank()) Text(connector.description, fontSize = 14.sp, lineHeight = 19.sp, maxLines = 2, color = Color(0xFF777671))
    }
    when {
      // Connected is checked first, so an already connected connector never shows the spinner,
      // even if its id equals connectingId.
      connector.connected -> Text("Connected", fontSize = 15.sp, color = Color(0xFF087E86))
      // connectingId holds one id, so at most one id's row shows the spinner at a time. The other
      // unconnected rows keep an active Connect button.
      state.connectingId == connector.id -> CircularProgressIndicator(Modifier.size(24.dp), color = Color(0xFF087E86), strokeWidth = 2.dp)
      else -> Button(onClick = { viewModel.dispatch(ConnectorIntent.Connect(connector.id)) }) { Text("Connect") }
    }
  }
  // A hairline separates rows; the last visible row has none.
  if (connector != visible.last()) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE6E5E0)))
}

// Shown above the list when a load, connect or browser launch failed while connectors are listed.
@Composable
private fun ConnectorRouteErrorItem(error: String) {
  Text(error, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), fontSize = 15.sp, color = Color(0xFFB43B51))
}

/**
 * Checks run in order and ignore case, so a name containing two keys gets the colour of the first
 * match. Any name with no match gets the near-black fallback.
 */
private fun connectorColor(name: String): Color =
  when {
    name.contains("Gmail", true) -> Color(0xFFDB4437)
    name.contains("Drive", true) -> Color(0xFF0F9D58)
    name.contains("Dropbox", true) -> Color(0xFF0061FF)
    name.contains("Outlook", true) -> Color(0xFF0078D4)
    name.contains("Slack", true) -> Color(0xFF611F69)
    else -> Color(0xFF25241F)
  }

// "box" must match exactly, since many names merely contain it.
private fun connectorRank(name: String, preferred: List<String>): Int =
  preferred.indexOfFirst { key -> if (key == "box") name.equals("Box", true) else name.contains(key, true) }

/**
 * Accepts only https urls that have a non-blank host. A malformed string makes URI throw, and the
 * runCatching turns that into false. A null scheme fails the equals check, and a url without an
 * authority, such as "https:/path", has a null host and is rejected.
 */
fun isAllowedConnectorBrowserUrl(value: String): Boolean = runCatching {
  val uri = URI(value)
  uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
}.getOrDefault(false)
