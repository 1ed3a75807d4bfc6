/*
 * Declares the shared auth, data, preference and system objects that the app gets its dependencies
 * from. The auth refresh worker, for example, reaches its coordinator through the application's
 * container.
 */
package app.perplexity.computer.demo

import app.perplexity.core.auth.AuthCoordinator
import app.perplexity.core.auth.AuthSession
import app.perplexity.core.auth.AuthTokenRepository
import app.perplexity.core.auth.EmailOtpAuthController
import app.perplexity.core.data.ArtifactRepository
import app.perplexity.core.data.ChatRepository
import app.perplexity.core.data.ComputerRepository
import app.perplexity.core.data.ComputerThreadHistoryStore
import app.perplexity.core.data.ConnectorRepository
import app.perplexity.core.data.DiscoverRepository
import app.perplexity.core.data.SkillRepository
import app.perplexity.core.data.SpaceRepository
import app.perplexity.core.preferences.ComputerPreferencesRepository
import app.perplexity.core.system.SystemCapabilityProbe

/**
 * This interface only declares the properties. Which object backs each one, and whether it is
 * built once or on every read, is up to the class that implements it.
 */
interface AppContainer {
    val authSession: AuthSession
    val authTokenRepository: AuthTokenRepository
    val chatRepository: ChatRepository
    val emailOtpAuthController: EmailOtpAuthController
    val authCoordinator: AuthCoordinator
    val computerPreferencesRepository: ComputerPreferencesRepository
    val computerThreadHistoryStore: ComputerThreadHistoryStore
    val computerRepository: ComputerRepository
    val connectorRepository: ConnectorRepository
    val artifactRepository: ArtifactRepository
    val skillRepository: SkillRepository
    val discoverRepository: DiscoverRepository
    val spaceRepository: SpaceRepository
    val systemCapabilityProbe: SystemCapabilityProbe
}
