/*
 * Draws the answer form for one `user_questions` block and sends every user action to the view
 * model. InteractiveQuestionBody takes the block, a state snapshot, the view model and a
 * caller-computed `canSubmit` flag, and its `invoke` builds the whole layout from them. The
 * private helpers draw the option chips, the custom answer box and the Continue label. Chip
 * selections, free text and the active text field are all read from `state` maps keyed by field
 * name. Taps, edits and the two buttons only call view-model methods and never change anything
 * locally.
 */
package app.perplexity.feature.computer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.perplexity.core.data.ComputerUserQuestionField
import app.perplexity.core.data.ComputerUserQuestions

/**
 * Question-cards body for a `user_questions` block: semi-bold title, muted subtitle, then per
 * field a label, option chips and, when a free-text option is selected, a custom answer field.
 * Below that an optional error, a Deny button (only when the block has a `deny_cta`) and a
 * Continue button. Calls [ComputerTaskDetailViewModel.setQuestionFreeText] /
 * [ComputerTaskDetailViewModel.submitQuestionAnswers] directly.
 */
internal class InteractiveQuestionBody(
    private val questions: ComputerUserQuestions,
    private val state: ComputerTaskDetailState,
    private val model: ComputerTaskDetailViewModel,
    private val canSubmit: Boolean,
) {
    /**
     * Nothing here is remembered. Chips, text and button states are read from `state` on each
     * composition, so they change only when the caller passes a new state.
     */
    @Composable
    internal operator fun invoke() {
        Column(
            modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = questions.title,
                color = PplxInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
            )
            // `isNotBlank` also hides a whitespace-only subtitle, and the 5dp gap above it goes
            // with it.
            if (questions.subtitle.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(text = questions.subtitle, color = PplxMuted, fontSize = 14.sp)
            }

            for ((fieldIndex, field) in questions.fields.withIndex()) {
                // The first field sits 12dp below the header and each later field sits 17dp below
                // the previous field's last element.
                Spacer(Modifier.height(if (fieldIndex == 0) 12.dp else 17.dp))
                Text(
                    text = field.fieldName,
                    color = PplxInk,
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                )
                Spacer(Modifier.height(11.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The chips are emitted straight into the FlowRow, so they wrap onto new lines
                    // with 8dp gaps in both directions.
                    FieldOptions(field, state, model)
                }

                // Lookups are keyed by `fieldName`, so two fields with the same name would share
                // selections and free text. A field with no entry gets an empty set and shows no
                // answer box.
                val selectedSet = state.selectedQuestionOptions[field.fieldName].orEmpty()
                // The custom answer field is shown only while a free-text option is selected.
                val hasFreeTextSelection =
                    selectedSet.any { index -> field.options.getOrNull(index)?.isFreeTextSelection == true }
                if (hasFreeTextSelection) {
                    Spacer(Modifier.height(10.dp))
                    // A field with no stored text shows an empty box rather than failing.
                    val text = state.questionFreeText[field.fieldName].orEmpty()
                    QuestionFreeTextField(
                        field = field,
                        text = text,
                        focused = state.activeFreeTextField == field.fieldName,
                        enabled = !state.feedbackSubmitting,
                        onTextChange = { value -> model.setQuestionFreeText(field.fieldName, value) },
                    )
                }
            }

            // A null error adds neither text nor its spacer. When an error is present, it sits
            // between the last field and the buttons.
            state.error?.let { error ->
                Spacer(Modifier.height(10.dp))
                Text(text = error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank `denyCta` removes the Deny button entirely, but Continue is always
                // drawn.
                if (questions.denyCta.isNotBlank()) {
                    OutlinedButton(
                        onClick = model::denyQuestionAnswers,
                        modifier =
                            Modifier
                                .height(40.dp)
                                .testTag("computer-question-deny"),
                        enabled = !state.feedbackSubmitting,
                        shape = RoundedCornerShape(20.dp),
                        border = BorderStroke(1.dp, Color(0xFFE2E1DC)),
                        contentPadding = PaddingValues(horizontal = 17.dp, vertical = 0.dp),
                    ) {
                        Text(questions.denyCta)
                    }
                }
                Button(
                    onClick = model::submitQuestionAnswers,
                    modifier =
                        Modifier
                            .height(40.dp)
                            .testTag("computer-question-continue"),
                    enabled = canSubmit && !state.feedbackSubmitting,
                    shape = RoundedCornerShape(20.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF24231F),
                            contentColor = Color.White,
                            disabledContainerColor = Color(0xFFCAC9C4),
                            disabledContentColor = Color.White,
                        ),
                    contentPadding = PaddingValues(horizontal = 17.dp, vertical = 0.dp),
                ) {
                    ContinueButtonLabel(state, questions)
                }
            }
        }
    }
}

/** One chip per option; a tap selects it through the view model. */
@Composable
private fun FieldOptions(
    field: ComputerUserQuestionField,
    state: ComputerTaskDetailState,
    model: ComputerTaskDetailViewModel,
) {
    // Selection is stored as option indexes, so a chip counts as selected by its position in
    // `options`, not by its content.
    val selected = state.selectedQuestionOptions[field.fieldName].orEmpty()
    field.options.forEachIndexed { index, option ->
        val isSelected = index in selected
        Surface(
            onClick = { model.selectQuestionOption(field, index, option) },
            enabled = !state.feedbackSubmitting,
            shape = RoundedCornerShape(16.dp),
            color = if (isSelected) Color(0xFF24231F) else Color.White,
            contentColor = if (isSelected) Color.White else PplxInk,
            border = if (isSelected) null else BorderStroke(1.dp, Color(0xFFE2E1DC)),
        ) {
            Text(option.title, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 15.sp)
        }
    }
}

/** The custom answer field of a selected free-text option; it takes focus when [focused]. */
@Composable
private fun QuestionFreeTextField(
    field: ComputerUserQuestionField,
    text: String,
    focused: Boolean,
    enabled: Boolean,
    onTextChange: (String) -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    // The effect restarts only when `focused` changes, or when the box first appears with
    // `focused` already true, and it requests focus once. A change back to false does not clear
    // focus.
    LaunchedEffect(focused) { if (focused) focusRequester.requestFocus() }
    OutlinedTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).testTag("computer-question-text-${field.fieldName}"),
        enabled = enabled,
        label = { Text("Your answer") },
    )
}

/** The block's continue text, or "Continue", with a spinner while submitting. */
@Composable
private fun ContinueButtonLabel(state: ComputerTaskDetailState, questions: ComputerUserQuestions) {
    // While submitting, a 16dp spinner and an 8dp gap come before the label inside the button's
    // content row. The label itself stays visible.
    if (state.feedbackSubmitting) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    // `ifBlank` falls back to "Continue" for an empty or whitespace-only `continueCta`.
    Text(questions.continueCta.ifBlank { "Continue" })
}
