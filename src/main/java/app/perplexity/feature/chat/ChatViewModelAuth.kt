package app.perplexity.feature.chat

import app.perplexity.core.auth.AuthSession

import kotlinx.coroutines.flow.update

internal suspend fun ChatViewModel.collectAuthToken(authSession: AuthSession) {
    authSession.token.collect { token ->
        applyAuthToken(token, authSession)
    }
}

internal suspend fun ChatViewModel.applyAuthToken(token: String?, authSession: AuthSession) {
    // A blank token counts as logged out. Logging out cancels any running submit and clears
    // history, the conversation and the spaces. Logging in refetches history and spaces.
    val isLoggedIn = !token.isNullOrBlank()
    historyStore?.setAuthGeneration(authSession.snapshot().generation)
    if (!isLoggedIn) {
        submitJob?.cancel()
        capability = null
        mutableState.update {
            it.copy(messages = emptyList(), followUps = emptyList(), activeThreadId = null, spaces = emptyList(), activeSpace = null)
        }
    }
    mutableState.update {
        it.copy(
            isLoggedIn = isLoggedIn,
            submitting = if (isLoggedIn) it.submitting else false,
            history = if (isLoggedIn) it.history else emptyList(),
        )
    }
    if (isLoggedIn) {
        refreshHistory()
        refreshSpaces()
    }
}
