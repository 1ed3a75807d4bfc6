/*
 * Turns a model configuration result into the selectable model list, and turns a search-ask event
 * stream into chat stream updates. loadModels passes through a failed Result unchanged and
 * otherwise puts a fixed default entry ahead of the imported models. ask builds a request from its
 * arguments and the previous thread, then feeds each event through one reducer.
 */
package app.perplexity.core.data

import app.perplexity.core.model.ModelConfigResponse
import app.perplexity.core.network.RemoteSearchAskEvent
import app.perplexity.core.network.SearchAskClient
import app.perplexity.core.network.SearchAskParams
import app.perplexity.core.network.SearchAskRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class NetworkChatRepository(
    private val client: SearchAskClient,
    private val modelConfigLoader: suspend () -> Result<ModelConfigResponse> = {
        Result.success(ModelConfigResponse())
    },
) : ChatRepository {
    override suspend fun loadModels(): Result<List<ChatModel>> {
        return modelConfigLoader().map { response ->
            val imported = response.models.mapNotNull { (apiName, model) ->
                if (
                    apiName.contains("asi", ignoreCase = true) || apiName.isBlank()
                ) {
                    null
                } else {
                    ChatModel(
                        apiName = apiName,
                        label = model.label.ifBlank { apiName },
                    )
                }
            }
            // distinctBy keeps the first entry for each name, so "Best" always stays at index 0.
            buildList {
                add(ChatModel(apiName = "", label = "Best"))
                addAll(imported)
            }.distinctBy { it.apiName }
        }
    }

    override fun ask(
        query: String,
        frontendUuid: String,
        androidDeviceId: String,
        timezone: String,
        language: String,
        previous: ChatThreadCapability?,
        modelPreference: String,
    ): Flow<ChatStreamUpdate> = flow {
        // The reducer is created inside the flow builder, so each collection starts with fresh
        // reducer state.
        val reducer = ChatSseReducer()
        client.ask(
            SearchAskRequest(
                query = query,
                params = SearchAskParams(
                    frontendUuid = frontendUuid,
                    androidDeviceId = androidDeviceId,
                    lastBackendUuid = previous?.backendUuid,
                    readWriteToken = previous?.readWriteToken,
                    timezone = timezone,
                    language = language,
                    modelPreference = modelPreference,
                ),
            ),
        ).collect { event ->
            when (event) {
                is RemoteSearchAskEvent.Update -> emit(reducer.reduce(event))
                // End emits the reducer's final update.
                RemoteSearchAskEvent.End -> emit(reducer.end())
            }
        }
    }
}
