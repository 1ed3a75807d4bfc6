/*
 * Click action for one listed thread: in computer history mode only the thread's uuid goes to the
 * callback, otherwise the view model receives an open-thread intent with the whole thread.
 */
package app.perplexity.feature.chat

import app.perplexity.core.data.ComputerThreadInfo
import app.perplexity.core.data.TaskMode

internal class ThreadLibraryOpenAction(
  private val state: ChatUiState,
  private val onComputerThread: (String) -> Unit,
  private val thread: ComputerThreadInfo,
  private val viewModel: ChatViewModel,
) : () -> Unit {
  override fun invoke() {
    if (state.historyMode == TaskMode.COMPUTER) onComputerThread(thread.uuid)
    else viewModel.dispatch(ChatIntent.OpenThread(thread))
  }
}
