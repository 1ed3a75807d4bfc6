/*
 * Draws the Computer feature's screens from three view models: the task list, the composer and the
 * task detail. ComputerRoute picks one from the selected thread id and the composer flag, and
 * falls back to the list when the matching view model is null. Every screen sits in
 * ComputerScaffold. User actions become ComputerIntent or ComputerComposerIntent dispatches, or
 * direct calls on the detail view model. A created task or continuation thread is handed to
 * onOpenTask once and then consumed. The list asks for more pages when its last item is composed.
 */
package app.perplexity.feature.computer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.perplexity.core.data.ComputerThreadEntry
import app.perplexity.core.data.TaskMode
import app.perplexity.feature.chat.chatAnswer

/**
 * The Computer tab: the task detail when a thread is selected, else the composer when it is open,
 * else the task list.
 */
@Composable
fun ComputerRoute(
    viewModel: ComputerViewModel,
    composerViewModel: ComputerComposerViewModel?,
    detailViewModel: ComputerTaskDetailViewModel?,
    selectedThreadId: String?,
    isComposerOpen: Boolean,
    composerQuery: String,
    composerMode: TaskMode,
    onOpenTask: (String) -> Unit,
    onOpenComposer: (String, TaskMode) -> Unit,
    onOpenAssistant: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenDiscover: () -> Unit,
    onOpenProjects: () -> Unit,
    onOpenConnectors: () -> Unit,
    onOpenSkills: () -> Unit,
    onClose: () -> Unit,
) {
    when {
        // The detail wins over the composer: with both a thread id and an open composer, the
        // detail shows. A thread id without its view model falls through to the composer check and
        // then to the list.
        selectedThreadId != null && detailViewModel != null ->
            ComputerTaskDetail(detailViewModel, onOpenTask = onOpenTask, onBack = onClose)
        isComposerOpen && composerViewModel != null ->
            ComputerComposer(composerViewModel, composerQuery, composerMode, onOpenTask = onOpenTask, onBack = onClose)
        else -> {
            // collectAsState keeps collecting for as long as this branch is composed, whatever the
            // lifecycle state.
            val state by viewModel.state.collectAsState()
            ComputerScaffold(title = "Computer", onBack = null) {
                // The shortcut row scrolls sideways, so all seven buttons stay reachable on narrow
                // screens.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    TextButton(onClick = onOpenAssistant) { Text("Assistant") }
                    TextButton(onClick = onOpenSearch) { Text("Search") }
                    TextButton(onClick = onOpenLibrary) { Text("Library") }
                    TextButton(onClick = onOpenDiscover) { Text("Discover") }
                    TextButton(onClick = onOpenProjects) { Text("Projects") }
                    TextButton(onClick = onOpenConnectors) { Text("Connectors") }
                    TextButton(onClick = onOpenSkills) { Text("Skills") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Mode chips here change the list view model's mode, which New task then
                    // passes to the composer.
                    TaskModeChips(state.taskMode) { viewModel.dispatch(ComputerIntent.SetTaskMode(it)) }
                    Spacer(Modifier.weight(1f))
                    // New task opens the composer with an empty query and the list's current mode.
                    // ComputerComposer's effect then copies both into its own view model.
                    Button(onClick = { onOpenComposer("", state.taskMode) }) { Text("New task") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The same button opens and closes the filter by sending the negation of
                    // isFilterMode.
                    TextButton(onClick = { viewModel.dispatch(ComputerIntent.SetFilterMode(!state.isFilterMode)) }) {
                        Text(if (state.isFilterMode) "Close filter" else "Filter")
                    }
                    if (state.isFilterMode) {
                        OutlinedTextField(
                            value = state.filterText,
                            onValueChange = { viewModel.dispatch(ComputerIntent.SetFilterText(it)) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Filter tasks") },
                            singleLine = true,
                        )
                    }
                }
                // The credits banner follows the last credits load of the list view model.
                if (!state.hasCredits) Text("No Computer credits left", color = PplxRed)
                // The purchase-cap notice is independent of the credits notice, so both can show
                // together.
                if (state.reachedPurchaseCap) Text("Credit purchase limit reached", color = PplxRed)
                state.message?.let { Text(it, color = PplxMuted, fontSize = 13.sp) }
                state.error?.let { Text(it, color = PplxRed) }
                // The spinner shows only while nothing is listed, so a reload with threads present
                // keeps the list on screen.
                if (state.loading && state.threads.isEmpty()) CircularProgressIndicator(color = Color(0xFF218D98))
                if (state.showEmptyPage) Text("No tasks yet", color = PplxMuted)
                // The main list renders visibleThreads, while the spinner check above looks at
                // threads.
                val threads = state.visibleThreads
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.attentionThreads.isNotEmpty()) {
                        item { Text("Needs attention", color = PplxInk, fontWeight = FontWeight.SemiBold) }
                        // Attention keys get an "attention-" prefix, so a thread in both lists
                        // does not clash with its main-list key; lazy keys must be unique.
                        items(state.attentionThreads, key = { "attention-${it.uuid}" }) { thread ->
                            ComputerThreadRow(thread, "computer-attention-${thread.uuid}", pinned = thread.uuid in state.pinnedThreadIds, onOpen = { onOpenTask(thread.uuid) })
                        }
                    }
                    items(threads, key = { it.uuid }) { thread ->
                        ComputerThreadRow(
                            thread,
                            "computer-thread-${thread.uuid}",
                            pinned = thread.uuid in state.pinnedThreadIds,
                            onOpen = { onOpenTask(thread.uuid) },
                            onTogglePinned = { viewModel.dispatch(ComputerIntent.TogglePinned(thread.uuid)) },
                            onDelete = { viewModel.dispatch(ComputerIntent.DeleteThread(thread)) },
                        )
                    }
                    // The footer is always the last item, and it shows the paging state: a
                    // spinner, a retry button, or nothing.
                    item {
                        when (state.paginationState) {
                            PaginationState.PAGINATING -> CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF218D98))
                            // RetryNextPage is sent only from the ERROR state.
                            PaginationState.ERROR -> OutlinedButton(onClick = { viewModel.dispatch(ComputerIntent.RetryNextPage) }) { Text("Retry") }
                            // Composing this last item means the end of the list is on screen.
                            PaginationState.IDLE -> if (threads.isNotEmpty()) {
                                // Keyed on threads.size: while the footer stays composed,
                                // EndReached is sent once for each list length. Scrolling the
                                // footer out and back in starts the effect again.
                                LaunchedEffect(threads.size) { viewModel.dispatch(ComputerIntent.EndReached) }
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ComputerComposer(
    viewModel: ComputerComposerViewModel,
    query: String,
    mode: TaskMode,
    onOpenTask: (String) -> Unit,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    // Keyed on query and mode, so the route's values are pushed in when the composer first shows
    // and again whenever the caller passes new ones. User edits are overwritten only at those
    // times.
    LaunchedEffect(query, mode) {
        viewModel.dispatch(ComputerComposerIntent.SetQuery(query))
        viewModel.dispatch(ComputerComposerIntent.SetTaskMode(mode))
    }
    // The created task opens once, then the composer forgets it.
    LaunchedEffect(state.createdBackendUuid) {
        // After ConsumeCreatedTask the uuid becomes null. The effect then restarts and returns at
        // once, so the task is not opened twice.
        val created = state.createdBackendUuid ?: return@LaunchedEffect
        onOpenTask(created)
        viewModel.dispatch(ComputerComposerIntent.ConsumeCreatedTask)
    }
    ComputerScaffold(title = "New task", onBack = onBack) {
        TaskModeChips(state.taskMode) { viewModel.dispatch(ComputerComposerIntent.SetTaskMode(it)) }
        // Both the field and the Start task button are disabled while a task is submitting, so the
        // query cannot change in flight.
        OutlinedTextField(
            value = state.query,
            onValueChange = { viewModel.dispatch(ComputerComposerIntent.SetQuery(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Describe a task") },
            enabled = !state.submitting,
        )
        Button(onClick = { viewModel.dispatch(ComputerComposerIntent.Submit) }, enabled = !state.submitting) { Text("Start task") }
        if (state.submitting) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFF218D98))
                // A blank progressStatus falls back to "Starting…".
                Text(state.progressStatus.ifBlank { "Starting…" }, color = PplxMuted)
            }
        }
        state.error?.let { Text(it, color = PplxRed) }
    }
}

@Composable
private fun ComputerTaskDetail(
    viewModel: ComputerTaskDetailViewModel,
    onOpenTask: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The State holder is kept as well as its value because TaskDetailItemContent takes the
    // holder, not a snapshot.
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    // A follow-up that started another thread opens it once.
    LaunchedEffect(state.continuationThreadId) {
        val next = state.continuationThreadId ?: return@LaunchedEffect
        onOpenTask(next)
        // Consuming after onOpenTask clears continuationThreadId, and the null that follows makes
        // the restarted effect return at once.
        viewModel.consumeContinuationThread()
    }
    ComputerScaffold(title = "Task", onBack = onBack) {
        if (state.reconnecting) Text("Receiving live updates", color = PplxMuted, fontSize = 13.sp)
        if (state.reconnectFailed) Text("Live updates disconnected", color = PplxMuted, fontSize = 13.sp)
        if (state.loading && state.entries.isEmpty()) CircularProgressIndicator(color = Color(0xFF218D98))
        // The question card shows its own error.
        if (state.pendingQuestion == null) state.error?.let { Text(it, color = PplxRed) }
        // Retry shows for a load error or a failed follow-up, and both cases call the same retry
        // method.
        if (state.error != null || state.failedFeedback != null) {
            OutlinedButton(onClick = viewModel::retry) { Text("Retry") }
        }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Entries are keyed by their id, so per-entry state in ComputerEntryItem, such as its
            // remembered workflow visibility, follows the entry when the list changes.
            items(
                count = state.entries.size,
                key = TaskDetailItemKey({ (it as ComputerThreadEntry).id }, state.entries),
                contentType = TaskDetailItemContentType(TaskDetailNullContentType, state.entries),
            ) { index -> ComputerEntryItem(state.entries[index]) }
            state.pendingQuestion?.let { questions ->
                item {
                    Surface(shape = RoundedCornerShape(13.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE2E1DC))) {
                        // canSubmit is true when any question has at least one selected option;
                        // for example, {q1: [], q2: ["a"]} gives true. The trailing () invokes
                        // what InteractiveQuestionBody returns.
                        InteractiveQuestionBody(
                            questions = questions,
                            state = state,
                            model = viewModel,
                            canSubmit = state.selectedQuestionOptions.values.any { it.isNotEmpty() },
                        )()
                    }
                }
            }
            if (state.pendingChoices.isNotEmpty()) {
                // The trailing (this) passes the lazy item scope to what TaskDetailItemContent
                // returns.
                item { TaskDetailItemContent(stateHolder, viewModel)(this) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The follow-up field and Send are disabled while feedback is submitting.
            OutlinedTextField(
                value = state.feedbackInput,
                onValueChange = viewModel::setFeedbackInput,
                modifier = Modifier.weight(1f),
                label = { Text("Follow up") },
                enabled = !state.feedbackSubmitting,
            )
            Button(onClick = { viewModel.submitFeedback() }, enabled = !state.feedbackSubmitting) { Text("Send") }
        }
    }
}

@Composable
private fun ComputerEntryItem(entry: ComputerThreadEntry) {
    // chatAnswer runs on each recomposition, and its result feeds both the workflow content and
    // the answer text.
    val answer = entry.chatAnswer()
    // Steps start shown. The flag is remembered per entry item, so collapsing one entry leaves the
    // others unchanged.
    var workflowVisible by remember { mutableStateOf(true) }
    // The expanded set is passed as a MutableState, so the workflow content can read it and
    // replace it without this item tracking it.
    val expandedSourceIds = remember { mutableStateOf(emptySet<String>()) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(entry.query, color = PplxInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        if (entry.status.isNotBlank()) Text(entry.status, color = PplxMuted, fontSize = 12.sp)
        entry.plan?.let { plan ->
            Text("Plan", color = PplxInk, fontWeight = FontWeight.Medium)
            // Each goal is marked ✓ when final and ○ otherwise.
            plan.goals.forEach { goal ->
                Text("${if (goal.final) "✓" else "○"} ${goal.description}", color = PplxSoftInk, fontSize = 14.sp)
            }
        }
        entry.workflow?.let { workflow ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { workflowVisible = !workflowVisible },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank workflow headline falls back to "Steps".
                Text(workflow.headline.ifBlank { "Steps" }, modifier = Modifier.weight(1f), color = PplxInk, fontWeight = FontWeight.Medium)
                Text(if (workflowVisible) "Hide steps" else "Show steps", color = Color(0xFF168E9B), fontSize = 14.sp)
            }
            AnimatedVisibility(visible = workflowVisible) {
                WorkflowBlockAnimatedContent(workflow.steps, workflow, answer, expandedSourceIds)
            }
        }
        // The answer text is drawn below the plan and workflow, and only when it is not blank.
        if (answer.isNotBlank()) Text(answer, color = PplxInk, fontSize = 15.sp, lineHeight = 21.sp)
    }
}

@Composable
private fun ComputerThreadRow(
    thread: ComputerThread,
    tag: String,
    pinned: Boolean,
    onOpen: () -> Unit,
    onTogglePinned: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // A pinned thread is drawn on PplxSurface, and every other thread on white.
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = RoundedCornerShape(13.dp),
        color = if (pinned) PplxSurface else Color.White,
        border = BorderStroke(1.dp, Color(0xFFE2E1DC)),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(thread.title.ifBlank { thread.query }, color = PplxInk, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            if (thread.status.isNotBlank()) Text(thread.status, color = PplxMuted, fontSize = 12.sp)
            if (thread.answerPreview.isNotBlank()) Text(thread.answerPreview, color = PplxMuted, fontSize = 13.sp, maxLines = 2)
            // The action row is laid out only when at least one of the two callbacks is given.
            if (onTogglePinned != null || onDelete != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    onTogglePinned?.let { TextButton(onClick = it) { Text(if (pinned) "Unpin" else "Pin") } }
                    onDelete?.let { TextButton(onClick = it) { Text("Delete", color = PplxRed) } }
                }
            }
        }
    }
}

@Composable
private fun TaskModeChips(selected: TaskMode, onSelect: (TaskMode) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // There is one chip per TaskMode entry. COMPUTER is labelled "Computer mode" and every
        // other mode "Standard mode".
        TaskMode.entries.forEach { mode ->
            Surface(
                onClick = { onSelect(mode) },
                shape = RoundedCornerShape(16.dp),
                color = if (mode == selected) PplxInk else Color.Transparent,
                contentColor = if (mode == selected) Color.White else PplxSoftInk,
                border = if (mode == selected) null else BorderStroke(1.dp, Color(0xFFD9D8D3)),
            ) {
                Text(
                    if (mode == TaskMode.COMPUTER) "Computer mode" else "Standard mode",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    fontSize = 15.sp,
                )
            }
        }
    }
}

@Composable
private fun ComputerScaffold(
    title: String,
    onBack: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // content runs in this Column's scope, so children such as the task lists can use weight(1f)
    // to take the space left over.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFFCFCF9)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A null onBack hides the Back button, which the task list uses. The spacer then still
            // pushes the title to the row's end.
            onBack?.let { OutlinedButton(onClick = it, contentPadding = PaddingValues(horizontal = 14.dp)) { Text("Back") } }
            Spacer(Modifier.weight(1f))
            Text(title, color = Color(0xFF073D45), fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        }
        content()
    }
}
