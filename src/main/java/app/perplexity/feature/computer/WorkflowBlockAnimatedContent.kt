/*
 * Renders the expanded body of a computer workflow block: a divider, then one row per visible step
 * with a status marker, a title and the content of each of its items. Every item is first cleaned
 * of any text part that reads the same as promotedResult, and what is left decides whether the
 * item shows its text, a fallback label or nothing. The set of expanded source item ids is owned
 * by the caller through expandedSourceIds, so the open or closed state of each Sources list
 * outlives this composable's recompositions and is shared by all rows that read it.
 */
package app.perplexity.feature.computer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.perplexity.core.data.ComputerWorkflow
import app.perplexity.core.data.ComputerWorkflowPayloadKind
import app.perplexity.core.data.ComputerWorkflowStep

/**
 * Must be called inside an AnimatedVisibility content lambda because of the receiver, though the
 * body uses no member of that scope; visibleSteps is drawn in list order, and workflow is read
 * only for its status.
 */
@Composable
internal fun AnimatedVisibilityScope.WorkflowBlockAnimatedContent(
    visibleSteps: List<ComputerWorkflowStep>,
    workflow: ComputerWorkflow,
    promotedResult: String,
    expandedSourceIds: MutableState<Set<String>>,
) {
    Column {
        HorizontalDivider(
            color = Color(0xFFE1E0DB),
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each step gets a top-aligned row so the marker stays level with the first line of a
            // title that wraps.
            visibleSteps.forEach { step ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    val status = step.status
                    // Status is matched by case-sensitive substring and the first hit wins, so
                    // "STEP_COMPLETED" gives "✓", and any status naming none of the four words
                    // gets the hollow circle.
                    val marker = when {
                        "COMPLETED" in status -> "✓"
                        "ERROR" in status -> "!"
                        "ONGOING" in status || "EXECUTING" in status -> "●"
                        else -> "○"
                    }
                    // The colour is chosen separately from the marker, with ERROR tested before
                    // COMPLETED.
                    Text(
                        marker,
                        color = when {
                            "ERROR" in status -> PplxRed
                            "COMPLETED" in status -> PplxGreen
                            else -> Color(0xFF168E9B)
                        },
                    )
                    // Weight 1f lets the text column take all width the marker leaves, so long
                    // content wraps instead of pushing the row wider.
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank title falls back to the tool name made readable, for example
                        // "web_search" becomes "Web search".
                        val title = step.title.ifBlank {
                            step.toolName.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
                        }
                        Text(title, color = PplxInk, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        // The fallback label is built the same way from the payload kind, so
                        // USER_RESPONSE would read "User response".
                        step.items.forEach { item ->
                            val fallback = item.payloadKind.name.replace('_', ' ')
                                .lowercase()
                                .replaceFirstChar { it.uppercase() }
                            // Content already shown as the promoted result is not repeated here.
                            val visibleContent = item.content
                                .filterNot { part ->
                                    promotedResult.isNotBlank() &&
                                        part.presentationTextEquals(promotedResult)
                                }
                            // True only when at least one part matched promotedResult; this
                            // separates items emptied by that filter from items that had no
                            // content at all.
                            val removedPromotedResult =
                                visibleContent.size != item.content.size
                            // Branches are tried in order and only the first match renders, so a
                            // SOURCES item never reaches the empty-content cases below.
                            when {
                                // Once the workflow status no longer contains AWAITING_USER, in
                                // any letter case, a question item shows only this fixed line;
                                // while it does contain it, the item drops to the later branches
                                // and shows its content or fallback.
                                item.payloadKind == ComputerWorkflowPayloadKind.USER_QUESTIONS &&
                                    !workflow.status.contains(
                                        "AWAITING_USER",
                                        ignoreCase = true,
                                    ) -> Text(
                                    "Response received",
                                    color = PplxMuted,
                                    fontSize = 14.sp,
                                    lineHeight = 18.sp,
                                )
                                item.payloadKind == ComputerWorkflowPayloadKind.SOURCES -> {
                                    // An item counts as expanded only while its id is in the
                                    // shared set, so two items with the same id open and close
                                    // together.
                                    val expanded = item.id in expandedSourceIds.value
                                    Row(
                                        modifier = Modifier
                                            .semantics {
                                                // The label follows the current state, so a screen
                                                // reader hears the action a tap will perform.
                                                contentDescription = if (expanded) {
                                                    "Collapse Sources"
                                                } else {
                                                    "Expand Sources"
                                                }
                                            }
                                            .clickable {
                                                // A new set is assigned rather than the old one
                                                // changed, which is what lets the MutableState see
                                                // the write and recompose; a tap adds the id when
                                                // closed and removes it when open.
                                                expandedSourceIds.value = if (expanded) {
                                                    expandedSourceIds.value - item.id
                                                } else {
                                                    expandedSourceIds.value + item.id
                                                }
                                            }
                                            .padding(vertical = 4.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The icon has no description of its own because the row's
                                        // semantics already say what the tap does.
                                        Icon(
                                            imageVector = if (expanded) {
                                                Icons.Default.KeyboardArrowDown
                                            } else {
                                                Icons.AutoMirrored.Filled.KeyboardArrowRight
                                            },
                                            contentDescription = null,
                                            modifier = Modifier.size(20.dp),
                                            tint = Color(0xFF168E9B),
                                        )
                                        // The count is taken after filtering, so a Sources item
                                        // whose one part equals the promoted result reads "0
                                        // Sources".
                                        Text(
                                            "${visibleContent.size} Sources",
                                            color = Color(0xFF168E9B),
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Medium,
                                        )
                                    }
                                    // The list is indented by 28 dp, the 20 dp icon plus the 8 dp
                                    // gap, so each source lines up under the label text.
                                    if (expanded) {
                                        Column(
                                            modifier = Modifier.padding(start = 28.dp),
                                            verticalArrangement = Arrangement.spacedBy(4.dp),
                                        ) {
                                            visibleContent.forEach { part ->
                                                Text(
                                                    part,
                                                    color = PplxMuted,
                                                    fontSize = 14.sp,
                                                    lineHeight = 18.sp,
                                                )
                                            }
                                        }
                                    }
                                }
                                // A user response with nothing left to show is skipped entirely
                                // rather than labelled.
                                item.payloadKind == ComputerWorkflowPayloadKind.USER_RESPONSE &&
                                    visibleContent.isEmpty() -> Unit
                                // An item emptied only because its text is already the promoted
                                // result is also skipped, so that text is not echoed by a bare
                                // label.
                                visibleContent.isEmpty() && removedPromotedResult -> Unit
                                // Only an item that had no content from the start shows its
                                // fallback label; otherwise every remaining part is drawn as its
                                // own line of small text.
                                visibleContent.isEmpty() -> Text(
                                    text = fallback,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                else -> visibleContent.forEach { part ->
                                    Text(
                                        text = part,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Compares two texts as displayed: trimmed, with runs of whitespace counted as one space. */
private fun String.presentationTextEquals(other: String): Boolean =
    trim().replace(Regex("\\s+"), " ") == other.trim().replace(Regex("\\s+"), " ")
