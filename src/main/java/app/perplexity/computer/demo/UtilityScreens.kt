/*
 * Renders three full-screen Compose lists: skills, a Discover news feed with topic labels, and
 * saved artifacts. All three share UtilityScaffold for the back button and title, and UtilityItem
 * for the cards. Each screen keeps its own remembered state and fills it from a repository result
 * inside a LaunchedEffect, showing a spinner while loading and the failure message in red.
 * Discover and Artifacts page through their data: tapping the load-more button sets pageToken,
 * which restarts the effect. That effect appends the new page to the list, and Retry bumps an
 * attempt counter to rerun the same page.
 */
package app.perplexity.computer.demo

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.perplexity.core.data.ArtifactRepository
import app.perplexity.core.data.DiscoverRepository
import app.perplexity.core.data.DiscoverStory
import app.perplexity.core.data.DiscoverTopic
import app.perplexity.core.data.LibraryArtifact
import app.perplexity.core.data.SkillInfo
import app.perplexity.core.data.SkillRepository

/**
 * Loads the skill list once and adds a fixed "Create New Skill" card at the end; it has no paging
 * or retry.
 */
@Composable
fun SkillsScreen(repository: SkillRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    var skills by remember { mutableStateOf<List<SkillInfo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once per entry into composition; loading is cleared after either
    // outcome, so a failure leaves an empty list with the error text.
    LaunchedEffect(Unit) {
        repository.loadSkills()
            .onSuccess {
                skills = it
            }.onFailure {
                // A failure with no message still shows a fixed fallback text, so the error line
                // is never blank.
                error = it.message ?: "无法加载 Skills"
            }
        loading = false
    }

    UtilityScaffold(title = "Skills", onBack = onBack) {
        Text("Computer 会根据指令自动启用相关 Skill。", color = Color(0xFF686864))
        if (loading) CircularProgressIndicator(color = Color(0xFF218D98))
        error?.let { Text(it, color = Color(0xFFB43B51)) }
        // weight(1f) works because UtilityScaffold passes a ColumnScope; the list takes the
        // leftover height instead of pushing later siblings off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Only the item whose id is "pubmed-database" does anything on tap; every other skill
            // card is still clickable but its handler does nothing.
            items(skills, key = { it.id }) { skill ->
                SkillItem(
                    skill = skill,
                    activeText = if (skill.active) "当前会自动启用此 Skill" else "未命中当前指令",
                    onClick = {
                        if (skill.id == "pubmed-database") {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://pubmed.ncbi.nlm.nih.gov/")
                                )
                            )
                        }
                    }
                )
            }
            // Built locally rather than loaded, so it appears even while loading or after an
            // error; active is false, so its footer uses the grey colour.
            item {
                SkillItem(
                    skill = SkillInfo(
                        id = "create-new-skill",
                        name = "Create New Skill",
                        description = "在默认浏览器中打开 Computer Skill 文档。",
                        active = false,
                        zh = false
                    ),
                    activeText = "/skill:Create New Skill",
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.perplexity.ai/computer/skills")
                            )
                        )
                    }
                )
            }
        }
    }
}

/**
 * Shows a horizontally scrolling row of topic labels above a paged story list; tapping a story
 * opens its destination URL in a browser.
 */
@Composable
fun DiscoverScreen(repository: DiscoverRepository, onClose: () -> Unit) {
    val context = LocalContext.current
    var topics by remember { mutableStateOf<List<DiscoverTopic>>(emptyList()) }
    var stories by remember { mutableStateOf<List<DiscoverStory>>(emptyList()) }
    // The page being loaded: null is the first page, then the last page's next_token.
    var pageToken by remember { mutableStateOf<String?>(null) }
    // Token from the last successful page; null hides the load-more button, and a failed load
    // leaves the previous value in place.
    var nextToken by remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows on first frame, before the effects have run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Raised by Retry, so a failed load runs again with the same page token.
    var attempt by remember { mutableIntStateOf(0) }

    // Keyed only on attempt: topics load on entry and again on each Retry, but not when another
    // feed page is requested.
    LaunchedEffect(attempt) {
        repository.loadTopics()
            .onSuccess { topics = it }
            .onFailure { error = it.message ?: "无法加载 Discover" }
    }
    // Reruns for each requested page; a later page is appended to the stories already shown, less
    // any it repeats, since LazyColumn keys must be unique.
    LaunchedEffect(pageToken, attempt) {
        loading = true
        error = null
        repository.loadFeed(nextToken = pageToken)
            .onSuccess {
                // Existing entries come first, so a repeat keeps its old position; e.g. shown [a,
                // b] plus page [b, c] gives [a, b, c].
                stories = (stories + it.stories).distinctBy(DiscoverStory::id)
                nextToken = it.nextToken
            }.onFailure {
                error = it.message ?: "无法加载 Discover"
            }
        loading = false
    }

    UtilityScaffold(title = "Discover", onBack = onClose) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Topic labels are plain text with no click handling.
            topics.forEach { topic -> Text(topic.label, color = Color(0xFF073D45)) }
        }
        if (loading) CircularProgressIndicator(color = Color(0xFF218D98))
        error?.let { Text(it, color = Color(0xFFB43B51)) }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Stories are keyed by id, which the distinctBy above keeps unique across pages.
            items(stories, key = { it.id }) { story ->
                UtilityItem(
                    title = story.title,
                    body = story.summary,
                    footer = story.source,
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(story.destinationUrl)))
                    }
                )
            }
        }
        // Outside the list, so it is composed however long the list grows.
        if (error != null) {
            // Only one of Retry or load-more is shown, with Retry taking precedence; bumping
            // attempt reruns both effects with the unchanged pageToken, and both buttons stay
            // disabled while a load runs.
            OutlinedButton(onClick = { attempt++ }, enabled = !loading) { Text("Retry") }
        } else nextToken?.let { token ->
            OutlinedButton(onClick = { pageToken = token }, enabled = !loading) { Text("加载更多") }
        }
    }
}

/**
 * Same paging, retry and dedupe pattern as DiscoverScreen, with no topics and with cards that are
 * not clickable.
 */
@Composable
fun ArtifactsScreen(repository: ArtifactRepository, onClose: () -> Unit) {
    var artifacts by remember { mutableStateOf<List<LibraryArtifact>>(emptyList()) }
    // The page being loaded: null is the first page, then the last page's next_token.
    var pageToken by remember { mutableStateOf<String?>(null) }
    var nextToken by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Raised by Retry, so a failed load runs again with the same page token.
    var attempt by remember { mutableIntStateOf(0) }

    LaunchedEffect(pageToken, attempt) {
        loading = true
        error = null
        // pageToken is null on first entry, so the first call asks for the first page.
        repository.loadArtifacts(pageToken)
            .onSuccess {
                // distinctBy keeps the first occurrence, so a Retry of the first page adds nothing
                // already listed.
                artifacts = (artifacts + it.artifacts).distinctBy(LibraryArtifact::id)
                nextToken = it.nextToken
            }.onFailure {
                error = it.message ?: "无法加载 Artifacts"
            }
        loading = false
    }

    UtilityScaffold(title = "Artifacts", onBack = onClose) {
        if (loading) CircularProgressIndicator(color = Color(0xFF218D98))
        error?.let { Text(it, color = Color(0xFFB43B51)) }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // For a blank caption the title falls back to the type; e.g. caption "" and type
            // "image" shows "image" as both title and body.
            items(artifacts, key = { it.id }) { artifact ->
                UtilityItem(
                    title = artifact.caption.ifBlank { artifact.type },
                    body = artifact.type,
                    footer = artifact.source
                )
            }
        }
        if (error != null) {
            OutlinedButton(onClick = { attempt++ }, enabled = !loading) { Text("Retry") }
        } else nextToken?.let { token ->
            OutlinedButton(onClick = { pageToken = token }, enabled = !loading) { Text("加载更多") }
        }
    }
}

/**
 * Colours the footer teal for an active skill and otherwise the same grey as UtilityItem's
 * default.
 */
@Composable
private fun SkillItem(skill: SkillInfo, activeText: String, onClick: () -> Unit) {
    UtilityItem(
        title = skill.name,
        body = skill.description,
        footer = activeText,
        footerColor = if (skill.active) Color(0xFF218D98) else Color(0xFF686864),
        onClick = onClick
    )
}

// A card with a bold title, body text and a footer line; blank parts are left out. Without
// onClick it is not clickable.
@Composable
private fun UtilityItem(
    title: String,
    body: String,
    footer: String,
    footerColor: Color = Color(0xFF686864),
    onClick: (() -> Unit)? = null
) {
    // clickable sits after background and before padding, so the whole rounded card, padding
    // included, is the touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF3F3EE), RoundedCornerShape(14.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The title is always drawn, even when blank, unlike the body and footer.
        Text(title, color = Color(0xFF073D45), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        if (body.isNotBlank()) Text(body, color = Color(0xFF3B3B38))
        if (footer.isNotBlank()) Text(footer, color = footerColor, fontSize = 13.sp)
    }
}

/**
 * Lays out a full-screen padded column with a back button and right-aligned title, then the
 * caller's content.
 */
@Composable
private fun UtilityScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFCFCF9))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = onBack) { Text("返回") }
            // The weighted spacer absorbs the free width, pushing the title to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                title,
                color = Color(0xFF073D45),
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Content runs in this Column's scope, so screens can size children with weight and
        // inherit the 16dp spacing.
        content()
    }
}
