/*
 * Builds the activity's whole Compose UI from the state held on MainActivity. A placeholder shows
 * until the auth bootstrap finishes, then a sign-in bar if the session is not authenticated,
 * otherwise the screen chosen by activity.destination. Every screen callback navigates by
 * assigning activity.destination. Connectors and Discover first record where they were opened from
 * in connectorReturnDestination or discoverReturnDestination, so their back action can return
 * there. View models come from the Compose viewModel() store, so the keys chosen below decide
 * which instances are shared and which are separate.
 */
package app.perplexity.computer.demo

import android.provider.Settings
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.perplexity.core.data.TaskMode
import app.perplexity.feature.chat.ChatRoute
import app.perplexity.feature.chat.ChatViewModel
import app.perplexity.feature.chat.LibraryTab
import app.perplexity.feature.computer.ComputerComposerViewModel
import app.perplexity.feature.computer.ComputerRoute
import app.perplexity.feature.computer.ComputerTaskDetailViewModel
import app.perplexity.feature.computer.ComputerViewModel
import app.perplexity.feature.connectors.ConnectorRoute
import app.perplexity.feature.connectors.ConnectorViewModel
import app.perplexity.feature.system.SystemCapabilitiesRoute
import app.perplexity.feature.system.SystemCapabilitiesViewModel
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every value it reads or writes lives on the activity or its
 * container.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // collectAsState recomposes this function whenever the session or the OTP controller emits
        // a new value.
        val isAuthenticated by activity.container.authSession.isAuthenticated.collectAsState()
        val emailOtpState by activity.container.emailOtpAuthController.state.collectAsState()
        // remember keeps the typed email and code across recompositions, but not across activity
        // recreation.
        var email by remember { mutableStateOf("") }
        var otp by remember { mutableStateOf("") }

        // Screenshots and screen recording are blocked while the sign-in screen is shown.
        DisposableEffect(isAuthenticated) {
            if (isAuthenticated) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            // Runs before each re-run and when this content leaves composition, so the flag never
            // outlives the composition that set it.
            onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        }

        // The effect above is registered before this early return, so FLAG_SECURE already applies
        // while the placeholder is shown to an unauthenticated session.
        if (!activity.authBootstrapComplete) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "Refreshing session…")
            }
            return
        }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // onRequestCode reads email when it is invoked, so it sends whatever is in the field
            // at that moment. onReset clears both local fields and also resets the controller's
            // state.
            if (!isAuthenticated) {
                // The OTP keeps only digits, so a pasted "12 3-4" becomes "1234". Both verify
                // callbacks copy the code before clearing the field; the launched coroutine uses that
                // copy, not the now-empty field.
                AuthBar(state = emailOtpState, message = activity.authMessage, email = email, otp = otp, onEmailChange = { email = it }, onOtpChange = { otp = it.filter(Char::isDigit) }, onRequestCode = {
                    activity.authMessage = null
                    activity.lifecycleScope.launch { activity.container.emailOtpAuthController.requestCode(email) }
                }, onVerifyCode = {
                    activity.authMessage = null
                    val code = otp
                    otp = ""
                    activity.lifecycleScope.launch { activity.container.emailOtpAuthController.verifyCode(code) }
                }, onVerifyTotp = {
                    activity.authMessage = null
                    val code = otp
                    otp = ""
                    activity.lifecycleScope.launch { activity.container.emailOtpAuthController.verifyTotp(code) }
                }, onReset = {
                    email = ""
                    otp = ""
                    activity.container.emailOtpAuthController.reset()
                })
            } else {
                // current is captured once per composition, so a callback that saves it as a
                // return destination saves the exact destination this screen was drawn for.
                val current = activity.destination
                // weight(1f) gives the destination area the Column's remaining height.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    when (current) {
                        is AppDestination.Computer -> {
                            // Only a Task destination yields a thread id. For example,
                            // Task(threadId) gives that id and a Composer gives null, as does any
                            // other Computer sub-destination.
                            val taskThreadId = (current.destination as? ComputerDestination.Task)?.threadId
                            val composer = current.destination as? ComputerDestination.Composer
                            // No key is given, so every Computer sub-destination gets the same
                            // instance from the store and list state survives moves between tasks
                            // and the composer.
                            val computerViewModel = viewModel<ComputerViewModel>(factory = ComputerViewModel.Factory(activity.container.computerRepository, activity.container.computerThreadHistoryStore, activity.container.computerPreferencesRepository, activity.container.authSession))
                            val composerViewModel = if (composer != null) {
                                // The fixed key returns the same composer model each time the
                                // composer opens. The query and mode reach the route as separate
                                // arguments.
                                viewModel<ComputerComposerViewModel>(key = "computer-composer", factory = ComputerComposerViewModel.Factory(activity.container.computerRepository, activity.container.authSession))
                            } else {
                                null
                            }
                            // The key includes the thread id, so each thread gets its own detail
                            // model; the factory runs only the first time a given key is
                            // requested.
                            val detailViewModel = taskThreadId?.let { threadId ->
                                viewModel<ComputerTaskDetailViewModel>(key = "computer-task-$threadId", factory = ComputerTaskDetailViewModel.Factory(threadId, activity.container.computerRepository))
                            }
                            // With no composer open, the query is empty and the mode is COMPUTER.
                            // onClose returns to the default Computer destination, and Discover
                            // and Connectors record current first so their back action comes back
                            // here.
                            ComputerRoute(
                                viewModel = computerViewModel,
                                composerViewModel = composerViewModel,
                                detailViewModel = detailViewModel,
                                selectedThreadId = taskThreadId,
                                isComposerOpen = composer != null,
                                composerQuery = composer?.query.orEmpty(),
                                composerMode = composer?.mode ?: TaskMode.COMPUTER,
                                onOpenTask = { threadId -> activity.destination = AppDestination.Computer(ComputerDestination.Task(threadId)) },
                                onOpenComposer = { query, mode -> activity.destination = AppDestination.Computer(ComputerDestination.Composer(query = query, mode = mode)) },
                                onOpenAssistant = { activity.destination = AppDestination.Assistant },
                                onOpenSearch = { activity.destination = AppDestination.Chat() },
                                onOpenLibrary = { activity.destination = AppDestination.Chat(LibraryTab.THREADS) },
                                onOpenDiscover = {
                                    activity.discoverReturnDestination = current
                                    activity.destination = AppDestination.Discover
                                },
                                onOpenProjects = { activity.destination = AppDestination.Chat(LibraryTab.SPACES) },
                                onOpenConnectors = {
                                    activity.connectorReturnDestination = current
                                    activity.destination = AppDestination.Connectors
                                },
                                onOpenSkills = { activity.destination = AppDestination.Skills },
                                onClose = { activity.destination = AppDestination.Computer() }
                            )
                        }

                        is AppDestination.Chat -> {
                            // Under the "chat" key the factory is used only on first creation,
                            // although ANDROID_ID is read on every recomposition. A null ID is
                            // passed as an empty string. The computer repository and history store
                            // are shared with the Computer models.
                            val chatViewModel = viewModel<ChatViewModel>(key = "chat", factory = ChatViewModel.Factory(activity.container.chatRepository, activity.container.authSession, androidDeviceId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(), threadRepository = activity.container.computerRepository, historyStore = activity.container.computerThreadHistoryStore, spaceRepository = activity.container.spaceRepository))
                            // Logout sets logoutRequestedByUser, clears the message and resets the
                            // OTP controller before calling logout. The flag is therefore already
                            // set while logout runs.
                            ChatRoute(
                                viewModel = chatViewModel,
                                initialLibraryTab = current.libraryTab,
                                onOpenComputer = { activity.destination = AppDestination.Computer() },
                                onOpenTask = { threadId -> activity.destination = AppDestination.Computer(ComputerDestination.Task(threadId)) },
                                onOpenArtifacts = { activity.destination = AppDestination.Artifacts },
                                onOpenConnectors = {
                                    activity.connectorReturnDestination = current
                                    activity.destination = AppDestination.Connectors
                                },
                                onOpenDiscover = {
                                    activity.discoverReturnDestination = current
                                    activity.destination = AppDestination.Discover
                                },
                                onOpenSystem = { activity.destination = AppDestination.System },
                                onLogout = {
                                    activity.logoutRequestedByUser = true
                                    activity.authMessage = null
                                    activity.container.emailOtpAuthController.reset()
                                    activity.container.authCoordinator.logout()
                                }
                            )
                        }

                        // The connector model has no key, so one instance is reused each time this
                        // screen opens.
                        AppDestination.Connectors -> {
                            val connectorViewModel = viewModel<ConnectorViewModel>(factory = ConnectorViewModel.Factory(activity.container.connectorRepository))
                            // Back goes to whatever destination last opened Connectors, taken from
                            // connectorReturnDestination.
                            ConnectorRoute(viewModel = connectorViewModel, onBack = { activity.destination = activity.connectorReturnDestination })
                        }

                        AppDestination.Discover -> {
                            // Closing returns to discoverReturnDestination, which the Computer and
                            // Chat screens set before switching here.
                            DiscoverScreen(repository = activity.container.discoverRepository, onClose = { activity.destination = activity.discoverReturnDestination })
                        }

                        AppDestination.Assistant -> {
                            // Close always lands on the default Computer destination, wherever the
                            // assistant was opened from.
                            AssistantOnboardingScreen(onClose = { activity.destination = AppDestination.Computer() })
                        }

                        AppDestination.Artifacts -> {
                            // Close goes to Chat on the threads tab whatever opened this screen;
                            // among the screens here, only Chat opens it.
                            ArtifactsScreen(repository = activity.container.artifactRepository, onClose = { activity.destination = AppDestination.Chat(LibraryTab.THREADS) })
                        }

                        AppDestination.Skills -> {
                            // Back returns to the default Computer destination, which is the only
                            // screen here that opens Skills.
                            SkillsScreen(repository = activity.container.skillRepository, onBack = { activity.destination = AppDestination.Computer() })
                        }

                        AppDestination.System -> {
                            // The capability probe comes from the container and is passed to the
                            // factory, which is used only when the model is first created.
                            val systemViewModel = viewModel<SystemCapabilitiesViewModel>(factory = SystemCapabilitiesViewModel.Factory(activity.container.systemCapabilityProbe))
                            // Back returns to the default Computer destination, not to the Chat
                            // screen that opened System.
                            SystemCapabilitiesRoute(viewModel = systemViewModel, onBack = { activity.destination = AppDestination.Computer() })
                        }

                        AppDestination.Subscription,
                        AppDestination.Finance -> {
                            // requireNotNull throws IllegalArgumentException if deferredLabel()
                            // returns null for Subscription or Finance.
                            DeferredDestinationScreen(label = requireNotNull(current.deferredLabel()), onBack = { activity.destination = AppDestination.Computer() })
                        }
                    }
                }
            }
        }
    }
}
