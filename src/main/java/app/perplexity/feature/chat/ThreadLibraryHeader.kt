/*
 * Builds the fixed top of the thread library: three navigation rows, a divider, an Inbox heading
 * with a SELECT pill, and a YOUR CONVERSATIONS banner. It extends LazyItemScope, so it can only be
 * called from a lazy item's content, and ThreadLibrary calls it as its first item. Only the
 * Projects row talks to the view model, by switching the library to its SPACES tab. Artifacts and
 * Connectors pass their callbacks through unchanged.
 */
package app.perplexity.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.perplexity.feature.computer.PplxMuted
import app.perplexity.feature.computer.PplxSoftInk
import app.perplexity.feature.computer.PplxSurface

/**
 * Emits the menu rows, divider, Inbox row and conversations banner into the one lazy item that
 * calls it.
 */
@Composable
internal fun LazyItemScope.ThreadLibraryHeader(
  viewModel: ChatViewModel,
  onArtifacts: () -> Unit,
  onConnectors: () -> Unit,
) {
  // The 2dp gap adds to the vertical padding that each LibraryMenuRow already has.
  Column(
    Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
    verticalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    // remember(viewModel) keeps the same lambda instance across recompositions until viewModel
    // changes. Projects maps to the SPACES library tab.
    val onProjects: () -> Unit = remember(viewModel) { { viewModel.dispatch(ChatIntent.SelectLibraryTab(LibraryTab.SPACES)) } }
    // Projects gets the remembered lambda, while Artifacts and Connectors use the caller's
    // callbacks as given.
    LibraryMenuRow("▱", "Projects", onProjects)
    LibraryMenuRow("▤", "Artifacts", onArtifacts)
    LibraryMenuRow("⌁", "Connectors", onConnectors)
  }
  // The top padding separates the divider from the menu column above it.
  HorizontalDivider(Modifier.padding(top = 12.dp), color = Color(0xFFE3E3DE))
  Row(
    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
    Arrangement.Start,
    Alignment.CenterVertically,
  ) {
    // weight(1f) takes all leftover width, pushing the SELECT pill to the row's end.
    Text("Inbox", color = Color(0xFF272724), fontSize = 20.sp, modifier = Modifier.weight(1f))
    Surface(
      color = Color.Transparent,
      shape = RoundedCornerShape(22.dp),
      border = BorderStroke(1.dp, Color(0xFFE1E1DC)),
    ) { Text("☑ SELECT", color = PplxSoftInk, fontSize = 10.5.sp, modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp)) }
  }
  // This 8dp inset is narrower than the 20dp used above, so the banner is wider than the rows.
  Surface(
    color = PplxSurface,
    shape = RoundedCornerShape(14.dp),
    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
  ) { Text("YOUR CONVERSATIONS", color = PplxMuted, fontSize = 11.sp, maxLines = 1, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)) }
}
