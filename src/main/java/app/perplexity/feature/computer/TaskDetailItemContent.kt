/*
 * Renders one lazy list item: a heading, a hint, and a clickable card for each pending feedback
 * choice in the shared detail state. Tapping a card passes that choice to the view model's
 * submitFeedback. Because the cards read the state's values during composition, they follow the
 * choices and the submitting flag as those change.
 */
package app.perplexity.feature.computer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lazy list item listing the pending feedback choices of a task. */
internal class TaskDetailItemContent(
    private val state: State<ComputerTaskDetailState>,
    private val model: ComputerTaskDetailViewModel,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
    // The choices are read from state.value on every composition. If the list is empty, only the
    // two texts are drawn.
    val choices = state.value.pendingChoices
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The 15 sp semibold heading sits above the 13 sp muted hint, and the column's 8 dp
        // spacing separates every child.
        Text(
            text = "接下来",
            color = PplxInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "选择一个建议，或在下方输入具体要求",
            color = PplxMuted,
            fontSize = 13.sp,
        )
        // Cards appear in list order. Each click lambda captures its own choice, so duplicate
        // entries make separate cards that submit equal values.
        choices.forEach { choice ->
            Surface(
                onClick = { model.submitFeedback(choice) },
                modifier = Modifier.fillMaxWidth(),
                // Choices are disabled while a submission is in flight.
                enabled = !state.value.feedbackSubmitting,
                shape = RoundedCornerShape(13.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE2E1DC)),
            ) {
                // The label carries the 14 dp horizontal and 12 dp vertical inset, so the Surface
                // sizes itself to the padded text.
                TaskDetailChoiceContent(choice)
            }
        }
    }
    }
}

/** A choice card's text: its label. */
@Composable
private fun TaskDetailChoiceContent(choice: ComputerFeedbackChoice) {
    Text(
        text = choice.label,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        color = PplxInk,
        fontSize = 15.sp,
    )
}
