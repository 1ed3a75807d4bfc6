/*
 * Renders the chat screen and its library from the chat view model's state, and turns every tap
 * into a ChatIntent sent through dispatch. On each recomposition ChatRoute picks one of three
 * bodies: SpaceLibrary when the library shows the SPACES tab, ThreadLibrary when the library shows
 * any other tab, and otherwise the conversation with its model picker and input row. Only menu and
 * model-list visibility live in local remembered state. Everything else is read from the collected
 * state, so the view model owns it. ChatChip and LibraryMenuRow are the shared pieces for chips
 * and tappable rows.
 */
package app.perplexity.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.perplexity.core.data.ComputerThreadInfo
import app.perplexity.core.data.TaskMode
import app.perplexity.feature.computer.PplxInk
import app.perplexity.feature.computer.PplxMuted
import app.perplexity.feature.computer.PplxRed
import app.perplexity.feature.computer.PplxSoftInk
import app.perplexity.feature.computer.PplxSurface

/**
 * The chat screen. [viewModel] is the chat view model; the conversation shows unless historyVisible
 * is set, in which case the library shows its THREADS or SPACES tab.
 */
@Composable
fun ChatRoute(
  viewModel: ChatViewModel,
  initialLibraryTab: LibraryTab?,
  onOpenComputer: () -> Unit,
  onOpenTask: (String) -> Unit,
  onOpenArtifacts: () -> Unit,
  onOpenConnectors: () -> Unit,
  onOpenDiscover: () -> Unit,
  onOpenSystem: () -> Unit,
  onLogout: () -> Unit,
) {
  // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
  // screen keeps the last value it saw until it is visible again.
  val ui by viewModel.state.collectAsStateWithLifecycle()
  // These flags are plain remembered state. They reset when ChatRoute leaves composition, and the
  // view model never sees them.
  var menuVisible by remember { mutableStateOf(false) }
  var modelsVisible by remember { mutableStateOf(false) }
  // A requested tab opens the library on that tab; null leaves the screen as it was.
  LaunchedEffect(initialLibraryTab) {
    // LaunchedEffect runs again only when initialLibraryTab changes, so passing the same tab twice
    // acts on it once.
    val tab = initialLibraryTab ?: return@LaunchedEffect
    // ToggleHistory flips the library flag, so it is sent only while the library is hidden.
    // Sending it while the library is shown would close it instead of switching tabs. The check
    // reads the flow's current value, not the collected one.
    if (!viewModel.state.value.historyVisible) viewModel.dispatch(ChatIntent.ToggleHistory)
    // The tab is chosen after the library is opened, so the library appears already on the
    // requested tab.
    viewModel.dispatch(ChatIntent.SelectLibraryTab(tab))
  }
  Column(Modifier.fillMaxSize().background(Color(0xFFFCFBF8))) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
      // The Menu chip is highlighted from local state, while the Library chip mirrors the view
      // model's historyVisible flag.
      ChatChip("Menu", menuVisible) { menuVisible = !menuVisible }
      ChatChip("Library", ui.historyVisible) { viewModel.dispatch(ChatIntent.ToggleHistory) }
      // The weighted spacer takes all spare width and pushes New thread to the row's end.
      Spacer(Modifier.weight(1f))
      ChatChip("New thread") { viewModel.dispatch(ChatIntent.NewThread) }
    }
    // Each row hides the menu before calling out, so the menu is closed if ChatRoute stays
    // composed after navigation.
    if (menuVisible) {
      Column(Modifier.padding(horizontal = 20.dp)) {
        LibraryMenuRow("◎", "Computer") { menuVisible = false; onOpenComputer() }
        LibraryMenuRow("◇", "Discover") { menuVisible = false; onOpenDiscover() }
        LibraryMenuRow("⚙", "System") { menuVisible = false; onOpenSystem() }
        LibraryMenuRow("⎋", "Sign out") { menuVisible = false; onLogout() }
      }
      HorizontalDivider(color = Color(0xFFE3E3DE))
    }
    // weight(1f) gives the body all height left after the chip row and the optional menu.
    Column(Modifier.weight(1f).fillMaxWidth()) {
      when {
        // The SPACES check must come before the plain historyVisible case. Otherwise the threads
        // library would show for both tabs.
        ui.historyVisible && ui.libraryTab == LibraryTab.SPACES -> SpaceLibrary(ui, viewModel)
        ui.historyVisible -> ThreadLibrary(ui, viewModel, onOpenTask, onOpenArtifacts, onOpenConnectors)
        else -> {
          // The message list takes the spare height, which keeps the model picker and input rows
          // at the bottom of the body.
          LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by message id ties each item's composition to its message as messages are
            // added or a streaming one grows.
            items(ui.messages, key = { it.id }) { ChatMessageItem(it) }
            // Follow-ups stay hidden while an answer is still streaming.
            if (!ui.submitting) items(ui.followUps) { followUp -> LibraryMenuRow("↳", followUp) { viewModel.dispatch(ChatIntent.FollowUp(followUp)) } }
            // The error is the list's last item, so it appears below the newest message.
            ui.error?.let { error -> item { LibraryNote(error, PplxRed) } }
          }
          if (modelsVisible) {
            Column(Modifier.padding(horizontal = 20.dp)) {
              ui.models.forEach { model ->
                LibraryMenuRow(if (model == ui.selectedModel) "●" else "○", model.label) {
                  // The list closes before the choice is dispatched, so one tap both picks a model
                  // and dismisses the list.
                  modelsVisible = false
                  viewModel.dispatch(ChatIntent.SelectModel(model))
                }
              }
            }
          }
          Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // The chip label always shows the current model, and tapping it only toggles the local
            // list.
            ChatChip("Model: ${ui.selectedModel.label}", modelsVisible) { modelsVisible = !modelsVisible }
          }
          Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // The field is fully controlled. Each keystroke goes through SetInput, and the field
            // shows whatever input the state holds next.
            TextField(ui.input, { viewModel.dispatch(ChatIntent.SetInput(it)) }, Modifier.weight(1f), label = { Text("Ask anything") })
            // While an answer is submitting, Send is replaced by Cancel, so only one of the two
            // intents can be sent at a time.
            if (ui.submitting) ChatChip("Cancel") { viewModel.dispatch(ChatIntent.Cancel) } else ChatChip("Send") { viewModel.dispatch(ChatIntent.Submit) }
          }
        }
      }
    }
  }
}

@Composable
private fun ChatMessageItem(message: ChatMessage) {
  // Only USER messages get a filled bubble and end alignment. Every other role is start-aligned
  // and transparent.
  val user = message.role == ChatRole.USER
  Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp), if (user) Alignment.End else Alignment.Start) {
    Surface(color = if (user) PplxSurface else Color.Transparent, shape = RoundedCornerShape(16.dp)) {
      // A blank message shows "…" while streaming, so its bubble has content before the first text
      // arrives. A finished blank message shows empty.
      Text(message.text.ifBlank { if (message.streaming) "…" else "" }, color = PplxInk, fontSize = 16.sp, lineHeight = 23.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
    }
    // Each source shows only its title, cut to one line with an ellipsis.
    message.sources.forEach { source -> Text(source.title, color = PplxMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
  }
}

@Composable
private fun ThreadLibrary(
  ui: ChatUiState,
  viewModel: ChatViewModel,
  onOpenTask: (String) -> Unit,
  onOpenArtifacts: () -> Unit,
  onOpenConnectors: () -> Unit,
) {
  // threads is the history list captured for this composition, so every index from the items count
  // below falls within it.
  val threads = ui.history
  LazyColumn(Modifier.fillMaxSize()) {
    // The header is the first lazy item, so it scrolls away with the threads.
    item { ThreadLibraryHeader(viewModel, onOpenArtifacts, onOpenConnectors) }
    item {
      Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // Tasks and Chats map to TaskMode COMPUTER and STANDARD. Each chip is highlighted when
        // historyMode equals its mode.
        ChatChip("Tasks", ui.historyMode == TaskMode.COMPUTER) { viewModel.dispatch(ChatIntent.SelectHistoryMode(TaskMode.COMPUTER)) }
        ChatChip("Chats", ui.historyMode == TaskMode.STANDARD) { viewModel.dispatch(ChatIntent.SelectHistoryMode(TaskMode.STANDARD)) }
        ChatChip("Refresh") { viewModel.dispatch(ChatIntent.RefreshHistory) }
      }
    }
    // The history load error shows above the chat error, and both can show at once.
    ui.historyError?.let { error -> item { LibraryNote(error, PplxRed) } }
    // Opening or deleting a thread writes its failure to the chat's error.
    ui.error?.let { error -> item { LibraryNote(error, PplxRed) } }
    // The loading note is added above any threads already listed and does not replace them.
    if (ui.historyLoading) item { LibraryNote("Loading…", PplxMuted) }
    @Suppress("UNCHECKED_CAST")
    items(
      count = threads.size,
      key = ThreadLibraryKeyFunction({ (it as ComputerThreadInfo).uuid }, threads) as (Int) -> Any,
      contentType = ThreadLibraryContentTypeFunction(ThreadLibraryNullContentType, threads),
    ) { index ->
      val thread = threads[index]
      Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Column(Modifier.weight(1f).clickable(onClick = ThreadLibraryOpenAction(ui, onOpenTask, thread, viewModel)).padding(vertical = 6.dp)) {
          // An untitled thread falls back to its query text.
          Text(thread.title.ifBlank { thread.query }, color = PplxInk, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
          if (thread.answerPreview.isNotBlank()) Text(thread.answerPreview, color = PplxMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The Delete chip sits outside the clickable column, so tapping it does not also open the
        // thread.
        ChatChip("Delete") { viewModel.dispatch(ChatIntent.DeleteThread(thread)) }
      }
    }
  }
}

@Composable
private fun SpaceLibrary(ui: ChatUiState, viewModel: ChatViewModel) {
  // A null activeSpace shows the list of spaces. A non-null one shows that space's header, tabs
  // and the chosen tab's content.
  val space = ui.activeSpace
  LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    if (space == null) {
      item {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
          // Going back only switches the library tab. The library itself stays open.
          ChatChip("Back to threads") { viewModel.dispatch(ChatIntent.SelectLibraryTab(LibraryTab.THREADS)) }
          ChatChip("New space", ui.createSpaceVisible) { viewModel.dispatch(ChatIntent.ToggleCreateSpace) }
        }
      }
      item { Text("Spaces", color = PplxInk, fontSize = 22.sp) }
      // The name field and Create chip appear only while createSpaceVisible is set, and the typed
      // name lives in spaceDraft in the view model.
      if (ui.createSpaceVisible) {
        item {
          Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            TextField(ui.spaceDraft, { viewModel.dispatch(ChatIntent.SetSpaceDraft(it)) }, Modifier.weight(1f), label = { Text("Space name") }, singleLine = true)
            ChatChip("Create") { viewModel.dispatch(ChatIntent.CreateSpace) }
          }
        }
      }
    } else {
      item {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
          ChatChip("Close space") { viewModel.dispatch(ChatIntent.CloseSpace) }
          // The open space is passed directly to DeleteSpace, just as a row in the space list
          // passes its own item.
          ChatChip("Delete space") { viewModel.dispatch(ChatIntent.DeleteSpace(space)) }
        }
      }
      item {
        Column {
          Text("${space.emoji} ${space.title}", color = PplxInk, fontSize = 22.sp)
          if (space.description.isNotBlank()) Text(space.description, color = PplxSoftInk, fontSize = 14.sp)
        }
      }
      item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
          // SpaceTab has the five entries listed in spaceTabLabel, so chunked(3) lays them out as
          // a row of three and then a row of two.
          SpaceTab.entries.chunked(3).forEach { tabs ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
              tabs.forEach { tab -> ChatChip(spaceTabLabel(tab), ui.spaceTab == tab) { viewModel.dispatch(ChatIntent.SelectSpaceTab(tab)) } }
            }
          }
        }
      }
    }
    // Errors and the loading note come after the header items and before the content, in both the
    // list and the open-space view.
    ui.spacesError?.let { error -> item { LibraryNote(error, PplxRed) } }
    if (ui.spacesLoading) item { LibraryNote("Loading…", PplxMuted) }
    when {
      // space == null is checked first, so every later branch reads space as non-null through a
      // smart cast.
      space == null -> items(ui.spaces) { item ->
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
          Column(Modifier.weight(1f).clickable { viewModel.dispatch(ChatIntent.OpenSpace(item)) }.padding(vertical = 6.dp)) {
            Text("${item.emoji} ${item.title}", color = PplxInk, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An age of "3 days" on a private space reads "3 days · Private".
            Text(listOf(item.age, if (item.isPrivate) "Private" else "Shared").joinToString(" · "), color = PplxMuted, fontSize = 12.sp)
          }
          ChatChip("Delete") { viewModel.dispatch(ChatIntent.DeleteSpace(item)) }
        }
      }
      ui.spaceTab == SpaceTab.OVERVIEW -> item {
        Column {
          // The overview shows counts taken from the space itself, not from the loaded thread or
          // page lists.
          Text("${space.threadCount} threads · ${space.pageCount} pages", color = PplxMuted, fontSize = 13.sp)
          if (space.instructions.isNotBlank()) Text(space.instructions, color = PplxSoftInk, fontSize = 14.sp)
        }
      }
      ui.spaceTab == SpaceTab.THREADS -> items(ui.spaceThreads) { thread ->
        Column(Modifier.fillMaxWidth().clickable { viewModel.dispatch(ChatIntent.OpenSpaceThread(thread)) }.padding(vertical = 6.dp)) {
          Text(thread.title, color = PplxInk, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
          if (thread.preview.isNotBlank()) Text(thread.preview, color = PplxMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
      }
      // With the five tabs, this else branch is reached only for CONNECTORS. A connected connector
      // shows "Connected" in place of its description.
      ui.spaceTab == SpaceTab.FILES -> items(ui.spacePages) { page -> SpaceEntry(page.title, page.description) }
      ui.spaceTab == SpaceTab.SKILLS -> items(ui.spaceSkills) { skill -> SpaceEntry(skill.name, skill.description) }
      else -> items(ui.spaceConnectors) { connector -> SpaceEntry(connector.name, if (connector.connected) "Connected" else connector.description) }
    }
  }
}

/**
 * The when has no else branch, so adding a SpaceTab entry fails to compile until it gets a label
 * here.
 */
private fun spaceTabLabel(tab: SpaceTab): String =
  when (tab) {
    SpaceTab.OVERVIEW -> "Overview"
    SpaceTab.THREADS -> "Threads"
    SpaceTab.FILES -> "Files"
    SpaceTab.SKILLS -> "Skills"
    SpaceTab.CONNECTORS -> "Connectors"
  }

@Composable
private fun SpaceEntry(title: String, detail: String) {
  // The detail line is dropped when blank, so entries without a description take one line.
  Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
    Text(title, color = PplxInk, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    if (detail.isNotBlank()) Text(detail, color = PplxMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
  }
}

@Composable
private fun LibraryNote(text: String, color: Color) {
  // Padding matches the library rows' 20dp inset, so notes line up with them.
  Text(text, color = color, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
}

@Composable
private fun ChatChip(label: String, selected: Boolean = false, onClick: () -> Unit) {
  // A selected chip is filled with PplxInk, has white text and no border. An unselected chip is
  // transparent with a 1dp outline.
  Surface(
    onClick = onClick,
    shape = RoundedCornerShape(16.dp),
    color = if (selected) PplxInk else Color.Transparent,
    contentColor = if (selected) Color.White else PplxSoftInk,
    border = if (selected) null else BorderStroke(1.dp, Color(0xFFD9D8D3)),
  ) {
    Text(label, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), fontSize = 14.sp, maxLines = 1)
  }
}

/**
 * One tappable row of the library and chat menus: a one-glyph icon and its label.
 */
@Composable
internal fun LibraryMenuRow(icon: String, label: String, onClick: () -> Unit) {
  Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
    Arrangement.Start,
    Alignment.CenterVertically,
  ) {
    // A fixed 32dp icon column lines up the labels across rows whatever each glyph's width.
    Text(icon, color = PplxSoftInk, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.width(32.dp))
    Text(label, color = Color(0xFF272724), fontSize = 17.sp, modifier = Modifier.padding(start = 10.dp))
  }
}
