/*
 * Wires the app's dependencies from one Application and one mutable auth session, creating most of
 * them lazily on first access. There are two network stacks. One carries only the device id and
 * client metadata and serves token calls. The other adds session headers and an authenticator
 * backed by the auth coordinator. A supplied computer repository replaces the network one
 * everywhere it is read, including the chat repository's model config.
 */
package app.perplexity.computer.demo

import android.app.Application
import android.provider.Settings

import app.perplexity.core.auth.AuthApi
import app.perplexity.core.auth.AuthCoordinator
import app.perplexity.core.auth.AuthRefreshLifecycle
import app.perplexity.core.auth.AuthSession
import app.perplexity.core.auth.AuthTokenRepository
import app.perplexity.core.auth.EmailOtpAuthController
import app.perplexity.core.auth.MutableAuthSession
import app.perplexity.core.auth.NetworkAuthTokenRepository
import app.perplexity.core.auth.SessionAuthenticator
import app.perplexity.core.data.ArtifactRepository
import app.perplexity.core.data.ChatRepository
import app.perplexity.core.data.ComputerRepository
import app.perplexity.core.data.ComputerThreadHistoryStore
import app.perplexity.core.data.ConnectorRepository
import app.perplexity.core.data.DiscoverRepository
import app.perplexity.core.data.NetworkArtifactRepository
import app.perplexity.core.data.NetworkChatRepository
import app.perplexity.core.data.NetworkComputerRepository
import app.perplexity.core.data.NetworkConnectorRepository
import app.perplexity.core.data.NetworkDiscoverRepository
import app.perplexity.core.data.NetworkSkillRepository
import app.perplexity.core.data.NetworkSpaceRepository
import app.perplexity.core.data.SkillRepository
import app.perplexity.core.data.SpaceRepository
import app.perplexity.core.network.AssetApi
import app.perplexity.core.network.AuthHeadersProvider
import app.perplexity.core.network.ConnectorApi
import app.perplexity.core.network.DiscoverApi
import app.perplexity.core.network.NetworkStack
import app.perplexity.core.network.PerplexityClientMetadata
import app.perplexity.core.network.SkillApi
import app.perplexity.core.network.SpaceApi
import app.perplexity.core.preferences.ComputerPreferencesRepository
import app.perplexity.core.preferences.DataStoreComputerPreferencesRepository
import app.perplexity.core.system.AndroidSystemCapabilityProbe
import app.perplexity.core.system.SystemCapabilityProbe

internal class DefaultAppContainer(
    application: Application,
    private val mutableAuthSession: MutableAuthSession,
    private val computerRepositoryOverride: ComputerRepository? = null,
    private val authRefreshLifecycle: AuthRefreshLifecycle = AuthRefreshLifecycle.None,
) : AppContainer {
    override val authSession: AuthSession = mutableAuthSession
    /**
     * Built eagerly from the same session object that is exposed as authSession; only the main
     * network stack uses it.
     */
    private val headersProvider: AuthHeadersProvider = authorizationHeadersProvider(authSession = authSession)
    /**
     * Re-reads ANDROID_ID on every call. A null or blank id yields an empty string; otherwise the
     * trimmed id is prefixed, so " abc " becomes "android:abc".
     */
    private val deviceIdProvider: () -> String = {
        val androidId =
            @Suppress("HardwareIds")
            Settings.Secure
                .getString(application.contentResolver, Settings.Secure.ANDROID_ID)
                .orEmpty()
                .trim()
        if (androidId.isEmpty()) {
            ""
        } else {
            "android:" + androidId
        }
    }
    /**
     * Passed to both stacks, so auth and regular requests are built with the same version strings.
     */
    private val clientMetadata =
        PerplexityClientMetadata(
            appVersion = "2.95.0",
            clientVersion = "2.95.0",
            userAgentProduct = "Ask",
        )
    /**
     * Built without the headers provider and authenticator that the main stack gets, and only used
     * for the token repository's auth API. This keeps the coordinator from depending on the stack
     * whose authenticator depends on it.
     */
    private val authNetworkStack =
        NetworkStack(
            deviceIdProvider = deviceIdProvider,
            clientMetadata = clientMetadata,
        )
    /**
     * Must stay lazy because it reads authCoordinator, whose delegate is declared further down.
     * Eager construction during initialisation would reach that property before its lazy delegate
     * is set.
     */
    private val networkStack by lazy {
        NetworkStack(
            headersProvider = headersProvider,
            authenticator = SessionAuthenticator(coordinator = authCoordinator, session = mutableAuthSession),
            deviceIdProvider = deviceIdProvider,
            clientMetadata = clientMetadata,
        )
    }

    override val computerPreferencesRepository: ComputerPreferencesRepository by lazy {
        DataStoreComputerPreferencesRepository(context = application)
    }

    override val systemCapabilityProbe: SystemCapabilityProbe by lazy {
        AndroidSystemCapabilityProbe(context = application)
    }

    /**
     * With an override, networkStack is not touched here; otherwise five clients are created from
     * the main stack.
     */
    override val computerRepository: ComputerRepository by lazy {
        computerRepositoryOverride ?: NetworkComputerRepository(
            api = networkStack.createApi(),
            recentUpdatesClient = networkStack.createRecentThreadUpdatesClient(),
            threadReconnectClient = networkStack.createThreadReconnectClient(),
            computerAskClient = networkStack.createComputerAskClient(),
            entryCreationEventsClient = networkStack.createEntryCreationEventsClient(),
        )
    }

    override val computerThreadHistoryStore: ComputerThreadHistoryStore by lazy {
        // Reads computerRepository, so a supplied override also backs the history store.
        ComputerThreadHistoryStore(repository = computerRepository, 30)
    }

    override val chatRepository: ChatRepository by lazy {
        NetworkChatRepository(
            client = networkStack.createSearchAskClient(),
            modelConfigLoader = { computerRepository.loadModelConfig() },
        )
    }

    /**
     * This and the following repositories each create their API interface from the authenticated
     * main stack on first access.
     */
    override val spaceRepository: SpaceRepository by lazy {
        NetworkSpaceRepository(api = networkStack.create(SpaceApi::class.java))
    }

    override val connectorRepository: ConnectorRepository by lazy {
        NetworkConnectorRepository(api = networkStack.create(ConnectorApi::class.java))
    }

    override val skillRepository: SkillRepository by lazy {
        NetworkSkillRepository(api = networkStack.create(SkillApi::class.java))
    }

    override val artifactRepository: ArtifactRepository by lazy {
        NetworkArtifactRepository(api = networkStack.create(AssetApi::class.java))
    }

    override val discoverRepository: DiscoverRepository by lazy {
        NetworkDiscoverRepository(api = networkStack.create(DiscoverApi::class.java))
    }

    override val authTokenRepository: AuthTokenRepository by lazy {
        NetworkAuthTokenRepository(
            api = authNetworkStack.create(AuthApi::class.java),
        )
    }

    /**
     * Receives the same mutable session object that the headers provider and SessionAuthenticator
     * are built on.
     */
    override val authCoordinator: AuthCoordinator by lazy {
        AuthCoordinator(
            repository = authTokenRepository,
            session = mutableAuthSession,
            lifecycle = authRefreshLifecycle,
        )
    }
    /**
     * Creating this also creates the coordinator and token repository, but not the main network
     * stack.
     */
    override val emailOtpAuthController: EmailOtpAuthController by lazy {
        EmailOtpAuthController(coordinator = authCoordinator)
    }
}
