/*
 * Defines the contract for creating, continuing and browsing computer tasks and threads, along
 * with the pure functions that turn server JSON into thread entries and fold streamed updates into
 * them. Parsing starts at toComputerThreadEntry, which finds nested blocks with depth-first
 * findObject and findArray lookups and passes workflow, plan, asset and preview objects to the
 * private readers below. In those readers, missing or mistyped fields become empty strings, empty
 * lists, false, 0 or -1 rather than errors. Updates go through applyReconnectUpdate, which merges
 * entries by id with mergeComputerThreadEntry and splices streamed chunks at their offset.
 * applyJsonPatch runs patch operations over immutable kotlinx JSON trees, rebuilding each changed
 * path, and none of these functions keep state between calls.
 */
package app.perplexity.core.data

import app.perplexity.core.model.ModelConfigResponse
import app.perplexity.core.network.RemoteAsiAccessDecisionResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Members with bodies supply defaults, so implementations only override what they support:
 * continuation fails when collected, question submission returns a failed Result,
 * loadAttentionThreads returns an empty list, and prepareContinuation does nothing. One-shot calls
 * report errors through Result, while event streams are exposed as Flow.
 */
interface ComputerRepository {
    /**
     * One-shot counterpart of createTaskEvents with the same defaults: an empty relatedQueryUuid
     * and COMPUTER mode.
     */
    suspend fun createTask(
        query: String,
        frontendUuid: String,
        relatedQueryUuid: String = "",
        mode: TaskMode = TaskMode.COMPUTER,
    ): Result<ComputerTaskCreated>

    fun createTaskEvents(
        query: String,
        frontendUuid: String,
        relatedQueryUuid: String = "",
        mode: TaskMode = TaskMode.COMPUTER,
    ): Flow<ComputerTaskCreationUpdate>

    /**
     * The default body runs inside the flow builder, so calling this method succeeds and the
     * UnsupportedOperationException is raised only once the flow is collected.
     */
    fun continueTaskEvents(
        query: String,
        frontendUuid: String,
        lastBackendUuid: String,
        readWriteToken: String,
        relatedQueryUuid: String = "",
        mode: TaskMode = TaskMode.COMPUTER,
    ): Flow<ComputerTaskCreationUpdate> = flow {
        throw UnsupportedOperationException("Computer continuation unavailable")
    }

    fun observeEntryCreations(): Flow<ComputerEntryCreationEvent>

    fun observeProvisionalTask(threadId: String): Flow<ComputerThreadEntry?>

    /**
     * Each emitted update can be folded into a thread's entry list with applyReconnectUpdate,
     * which handles both the Final and Diff cases.
     */
    fun observeThreadReconnect(
        threadId: String,
    ): Flow<ComputerThreadReconnectUpdate>

    /**
     * The default returns a failed Result instead of throwing, so callers must check the Result to
     * learn that submission is unsupported; denied defaults to false.
     */
    suspend fun submitUserQuestions(
        contextUuid: String,
        questions: ComputerUserQuestions,
        answers: List<ComputerUserQuestionAnswer>,
        denied: Boolean = false,
    ): Result<ComputerUserQuestionsSubmission> =
        Result.failure(UnsupportedOperationException("User-question submission unavailable"))

    /**
     * The default is a no-op returning Unit, so calling it is harmless for implementations that do
     * not support continuation.
     */
    fun prepareContinuation(backendUuid: String, query: String) = Unit

    suspend fun loadModelConfig(): Result<ModelConfigResponse>

    suspend fun loadBillingCredits(): Result<BillingCreditsInfo>

    suspend fun loadAttentionThreads(): Result<List<ComputerThreadInfo>> =
        Result.success(emptyList())

    /**
     * Pages are addressed by offset, with limit defaulting to 10; a null searchTerm means no
     * filter is passed.
     */
    suspend fun loadThreads(
        offset: Int,
        limit: Int = 10,
        searchTerm: String? = null,
        mode: TaskMode = TaskMode.COMPUTER,
    ): Result<ComputerThreadPage>

    suspend fun loadThread(threadId: String): Result<ComputerThreadDetail>

    /**
     * Deletion takes the entry's readWriteToken, which mergeComputerThreadEntry and
     * toComputerThreadEntry carry on each ComputerThreadEntry.
     */
    suspend fun deleteThread(entryUuid: String, readWriteToken: String): Result<Unit>

    fun observeRecentUpdates(): Flow<ComputerThreadRecentUpdate>
}

/**
 * The branches are checked in order, so missing computer access wins over budget state: a user who
 * cannot use the computer gets UPGRADE_REQUIRED even when also out of budget. An isOutOfBudget of
 * null counts as not out of budget and yields ALLOWED.
 */
fun mapComputerAccessGate(
    access: RemoteAsiAccessDecisionResponse,
    credits: BillingCreditsInfo? = null,
): ComputerAccessGate {
    return when {
        !access.canUseComputer -> ComputerAccessGate.UPGRADE_REQUIRED
        access.isOutOfBudget == true -> {
            // Without credits info, purchased counts as 0 and the cap is null, so the result is
            // OUT_OF_CREDITS.
            val purchased = credits?.currentPeriodPurchasedCents ?: 0
            val cap = credits?.spendingLimitCents
            // A spend cap applies only to the credit budget type with a known cap that purchases
            // have reached. For example, with a cap of 5000 cents, purchased 5000 gives SPEND_CAP,
            // purchased 4999 gives OUT_OF_CREDITS, and a null cap always gives OUT_OF_CREDITS.
            if (access.budgetType == "credit" && cap != null && purchased >= cap) {
                ComputerAccessGate.SPEND_CAP
            } else {
                ComputerAccessGate.OUT_OF_CREDITS
            }
        }
        else -> ComputerAccessGate.ALLOWED
    }
}

/**
 * Returns a new list and leaves the receiver unchanged. A Final update carries a whole entry keyed
 * by id, while a Diff carries only workflow, plan and structured blocks for the newest entry.
 */
fun List<ComputerThreadEntry>.applyReconnectUpdate(
    update: ComputerThreadReconnectUpdate,
): List<ComputerThreadEntry> {
    return when (update) {
        is ComputerThreadReconnectUpdate.Final -> {
            // A Final with an unknown id is appended at the end. A known id is merged in place, so
            // the entry keeps its position and blank incoming fields fall back to the stored ones.
            val index = indexOfFirst { it.id == update.entry.id }
            if (index < 0) this + update.entry
            else toMutableList().also { it[index] = mergeComputerThreadEntry(it[index], update.entry) }
        }
        is ComputerThreadReconnectUpdate.Diff -> {
            // A diff against an empty list is dropped, because there is no newest entry to patch.
            if (isEmpty()) return this
            // Workflow and plan are replaced only when the diff carries them. Structured blocks
            // are keyed by id, and associateBy keeps each id's first position but its last value,
            // so a re-sent block updates in place and new ids are appended.
            val last = this.last()
            // A diff only touches the newest entry.
            val mergedLast = last.copy(
                workflow = update.workflow ?: last.workflow,
                plan = update.plan ?: last.plan,
                structuredAnswerBlocks = (last.structuredAnswerBlocks + update.structuredAnswerBlocks).associateBy { it.id }.values.toList(),
            )
            dropLast(1) + mergedLast
        }
    }
}

/**
 * Incoming values win wherever they are non-blank or non-null, and previous values fill the gaps.
 * The result is a copy of incoming, so fields not listed here, such as id, contextUuid and
 * chunkStartingOffset, come from incoming alone.
 */
fun mergeComputerThreadEntry(
    previous: ComputerThreadEntry?,
    incoming: ComputerThreadEntry,
): ComputerThreadEntry {
    // With no previous entry, incoming is returned as is, and its chunks are not re-spliced.
    if (previous == null) return incoming
    // Empty incoming chunks keep the previous chunks. Otherwise the incoming chunks replace the
    // span starting at incoming.chunkStartingOffset.
    val mergedChunks = when {
        incoming.chunks.isEmpty() -> previous.chunks
        else -> mergeStreamingChunks(previous.chunks, incoming.chunks, incoming.chunkStartingOffset)
    }
    // When the incoming answer is exactly its own chunks joined, it is treated as a partial stream
    // and rebuilt from the merged chunks. For example, previous chunks ["Hel","lo"] plus incoming
    // ["!"] at offset 2 with answer "!" yield the answer "Hello!".
    val answerLooksLikeChunks = incoming.chunks.isNotEmpty() && incoming.answer == incoming.chunks.joinToString("")
    // Related queries list incoming ones first and then previous ones not already present. Related
    // items are deduplicated by identityKey, so the incoming item wins on a clash; structured
    // blocks merge by id as in the Diff case.
    return incoming.copy(
        query = incoming.query.ifBlank { previous.query },
        answer = when {
            answerLooksLikeChunks -> mergedChunks.joinToString("")
            incoming.answer.isNotBlank() -> incoming.answer
            else -> previous.answer
        },
        status = incoming.status.ifBlank { previous.status },
        workflow = incoming.workflow ?: previous.workflow,
        structuredAnswerBlocks = (previous.structuredAnswerBlocks + incoming.structuredAnswerBlocks).associateBy { it.id }.values.toList(),
        plan = incoming.plan ?: previous.plan,
        answerMarkdown = when {
            // answerMarkdown follows the same three-way rule as answer.
            answerLooksLikeChunks -> mergedChunks.joinToString("")
            incoming.answerMarkdown.isNotBlank() -> incoming.answerMarkdown
            else -> previous.answerMarkdown
        },
        chunks = mergedChunks,
        displayModelApiName = incoming.displayModelApiName.ifBlank { previous.displayModelApiName },
        readWriteToken = incoming.readWriteToken.ifBlank { previous.readWriteToken },
        relatedQueries = (incoming.relatedQueries + previous.relatedQueries).distinct(),
        relatedQueryItems = (incoming.relatedQueryItems + previous.relatedQueryItems).distinctBy { it.identityKey() },
    )
}

// Splices the incoming chunks into the previous ones at the given offset, keeping the untouched head and tail.
private fun mergeStreamingChunks(previous: List<String>, incoming: List<String>, startingOffset: Int): List<String> {
    // A negative offset is clamped to zero, so the incoming chunks replace the head of the list.
    val offset = startingOffset.coerceAtLeast(0)
    val out = mutableListOf<String>()
    // Positions beyond the previous list are skipped rather than padded. For example, two previous
    // chunks with offset 5 give those two chunks followed directly by the incoming ones.
    for (i in 0 until offset) previous.getOrNull(i)?.let(out::add)
    out.addAll(incoming)
    // Previous chunks past the replaced span are kept. For example, previous [a,b,c,d] with
    // incoming [X] at offset 1 gives [a,X,c,d].
    val tailStart = offset + incoming.size
    if (tailStart < previous.size) out.addAll(previous.subList(tailStart, previous.size))
    return out
}

/**
 * index is used only to build a fallback id, "entry-" followed by index, when the JSON has none of
 * the id keys.
 */
fun JsonElement.toComputerThreadEntry(index: Int): ComputerThreadEntry {
    // A non-object element is read as an empty object, which yields an entry with the fallback id
    // and blank fields.
    val root = this as? JsonObject ?: JsonObject(emptyMap())
    // The search is depth-first, so the markdown block may be nested anywhere under the root.
    val markdownBlock = root.findObject("markdown_block")
    val chunkStartingOffset = markdownBlock?.intValue("chunk_starting_offset") ?: 0
    val chunks = markdownBlock?.stringArray("chunks").orEmpty()
    // "answer" is preferred over "text", and blank values are skipped; with neither present, the
    // joined chunks are used.
    val markdownCandidates = listOf("answer", "text").mapNotNull { key -> markdownBlock?.stringValue(key)?.takeIf { it.isNotBlank() } }
    val markdownAnswer = markdownCandidates.firstOrNull() ?: chunks.joinToString("")
    // Plan text counts only for a plan marked final, and it is the description of the last goal
    // whose description is non-blank.
    val planAnswer = root.findObject("plan_block")?.toPlan()?.takeIf { it.final }?.goals?.lastOrNull { it.description.isNotBlank() }?.description.orEmpty()
    val rawAnswer = root.stringValueAny("answer", "answer_text", "text", "result", "answer_preview")
    // Precedence runs markdown text, then the top-level answer keys, then the final plan
    // description. For example, a blank markdown block with "result":"Done" gives "Done".
    val answer = markdownAnswer.ifBlank { rawAnswer }.ifBlank { planAnswer }
    // Items from both arrays are merged, and the first one with a given identityKey wins. Each
    // array is found depth-first, like the markdown block.
    val relatedQueryItems = (root.findArray("related_queries").toRelatedQueryItems() + root.findArray("related_query_items").toRelatedQueryItems()).distinctBy { it.identityKey() }
    // answerMarkdown never takes the top-level answer keys; it holds only markdown or final plan
    // text. relatedQueries is derived from relatedQueryItems.
    return ComputerThreadEntry(
        id = root.stringValueAny("backend_uuid", "uuid", "entry_uuid").ifBlank { "entry-$index" },
        query = root.stringValueAny("query_str", "query", "prompt"),
        answer = answer,
        status = root.stringValueAny("status", "thread_status", "state"),
        workflow = root.findObject("workflow_block")?.toWorkflow(),
        structuredAnswerBlocks = ComputerStructuredAnswerReducer().reduce(root),
        plan = root.findObject("plan_block")?.toPlan(),
        answerMarkdown = markdownAnswer.ifBlank { planAnswer },
        chunks = chunks,
        displayModelApiName = root.stringValueAny("display_model", "display_model_api_name"),
        readWriteToken = root.stringValueAny("read_write_token"),
        chunkStartingOffset = chunkStartingOffset,
        contextUuid = root.stringValueAny("context_uuid"),
        relatedQueries = relatedQueryItems.map { it.query }.distinct(),
        relatedQueryItems = relatedQueryItems,
    )
}

/**
 * Takes the first key holding a non-null primitive. A JSON null is skipped, but an empty string
 * stops the search and yields "".
 */
private fun JsonObject.stringValueAny(vararg keys: String): String = keys.firstNotNullOfOrNull { key -> (this[key] as? JsonPrimitive)?.contentOrNull } ?: ""

/**
 * Plain strings become queries after trimming, with empty ones dropped. Objects need a non-empty
 * query, and other element kinds are dropped. A null array gives an empty list, and duplicates by
 * identityKey keep their first occurrence.
 */
internal fun JsonArray?.toRelatedQueryItems(): List<ComputerRelatedQuery> = orEmpty().mapNotNull { element ->
    when (element) {
        is JsonPrimitive -> element.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }?.let { ComputerRelatedQuery(query = it) }
        is JsonObject -> {
            // Because the lookup stops at the first key present, {"query":"  ","text":"x"} yields
            // an empty query, and the item is dropped.
            val query = element.relatedQueryValue("query", "query_str", "text", "title")
            if (query.isEmpty()) null else ComputerRelatedQuery(query = query, displayText = element.relatedQueryValue("display_text", "displayText"), uuid = element.relatedQueryValue("uuid", "related_query_uuid", "id"))
        }
        else -> null
    }
}.distinctBy { it.identityKey() }

/**
 * Like stringValueAny, but the chosen value is trimmed.
 */
private fun JsonObject.relatedQueryValue(vararg keys: String): String = keys.firstNotNullOfOrNull { key -> (this[key] as? JsonPrimitive)?.contentOrNull }?.trim() ?: ""

/**
 * Two items with the same uuid match even if their query text differs; items without a uuid match
 * on the query text.
 */
internal fun ComputerRelatedQuery.identityKey(): String = uuid.ifBlank { query }

// Depth-first search for the first object stored under the key.
internal fun JsonObject.findObject(key: String): JsonObject? {
    (this[key] as? JsonObject)?.let { return it }
    // The key is checked at this level before descending, so a direct match wins. Among children,
    // the first one in key order that holds a match wins, even if a later child holds it less
    // deeply. Inside arrays, only object elements are searched, not nested arrays.
    values.forEach { value ->
        when (value) {
            is JsonObject -> value.findObject(key)?.let { return it }
            is JsonArray -> value.forEach { element -> (element as? JsonObject)?.findObject(key)?.let { return it } }
            else -> Unit
        }
    }
    return null
}

// Depth-first search for the first array stored under the key.
internal fun JsonObject.findArray(key: String): JsonArray? {
    (this[key] as? JsonArray)?.let { return it }
    // Same search order as findObject. A key whose value is not an array is not returned, but its
    // contents are still searched.
    values.forEach { value ->
        when (value) {
            is JsonObject -> value.findArray(key)?.let { return it }
            is JsonArray -> value.forEach { element -> (element as? JsonObject)?.findArray(key)?.let { return it } }
            else -> Unit
        }
    }
    return null
}

private fun JsonObject.stringValue(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * A missing or non-integer value reads as 0.
 */
private fun JsonObject.intValue(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

/**
 * Non-primitive elements and JSON nulls are dropped, and a missing or non-array value gives an
 * empty list.
 */
private fun JsonObject.stringArray(key: String): List<String> = (this[key] as? JsonArray)
    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    .orEmpty()

/**
 * Each text field defaults to empty, and non-object steps and items are dropped rather than
 * failing the whole workflow.
 */
internal fun JsonObject.toWorkflow(): ComputerWorkflow = ComputerWorkflow(
    version = stringValue("version").orEmpty(),
    mode = stringValue("mode").orEmpty(),
    model = stringValue("model").orEmpty(),
    status = stringValue("status").orEmpty(),
    headline = stringValue("headline").orEmpty(),
    startedAt = stringValue("started_at").orEmpty(),
    completedAt = stringValue("completed_at").orEmpty(),
    predictedCompletionAt = stringValue("predicted_completion_at").orEmpty(),
    steps = (this["steps"] as? JsonArray).orEmpty().mapNotNull { element ->
        val step = element as? JsonObject ?: return@mapNotNull null
        ComputerWorkflowStep(
            status = step.stringValue("status").orEmpty(),
            title = step.stringValue("title").orEmpty(),
            items = (step["items"] as? JsonArray).orEmpty().mapNotNull { item -> (item as? JsonObject)?.toWorkflowItem() },
            startedAt = step.stringValue("started_at").orEmpty(),
            completedAt = step.stringValue("completed_at").orEmpty(),
            icon = step.stringValue("icon").orEmpty(),
            toolName = step.stringValue("tool_name").orEmpty(),
            batchStepId = step.stringValue("batch_step_id").orEmpty(),
            stepModel = step.stringValue("step_model").orEmpty(),
        )
    },
)

private fun JsonObject.toWorkflowItem(): ComputerWorkflowItem {
    // The kind is chosen by this list's order, not the JSON's. A field present with a JSON null
    // value still counts, because get returns JsonNull rather than null. With no payload, the kind
    // is UNKNOWN, content is empty and no assets are found.
    val payload = this["payload"] as? JsonObject
    // The first payload field present decides the item's kind.
    val payloadField = listOf(
        "text_payload" to ComputerWorkflowPayloadKind.TEXT,
        "sources_payload" to ComputerWorkflowPayloadKind.SOURCES,
        "workflow_payload" to ComputerWorkflowPayloadKind.WORKFLOW,
        "queries_payload" to ComputerWorkflowPayloadKind.QUERIES,
        "user_questions_payload" to ComputerWorkflowPayloadKind.USER_QUESTIONS,
        "content_payload" to ComputerWorkflowPayloadKind.CONTENT,
        "user_response_payload" to ComputerWorkflowPayloadKind.USER_RESPONSE,
        "cited_markdown_payload" to ComputerWorkflowPayloadKind.CITED_MARKDOWN,
        "table_payload" to ComputerWorkflowPayloadKind.TABLE,
        "todo_list_payload" to ComputerWorkflowPayloadKind.TODO_LIST,
    ).firstOrNull { (field, _) -> payload?.get(field) != null }
    // Sources payloads list source names, and every other kind uses the generic text extraction.
    // userQuestions is read whenever user_questions_payload is an object, whichever kind was
    // chosen. Assets are searched anywhere inside the payload.
    return ComputerWorkflowItem(
        id = stringValue("id").orEmpty(),
        type = stringValue("type").orEmpty(),
        displayMode = stringValue("display_mode").orEmpty(),
        payloadKind = payloadField?.second ?: ComputerWorkflowPayloadKind.UNKNOWN,
        content = payloadField?.let { (field, kind) ->
            val value = payload?.get(field)
            if (kind == ComputerWorkflowPayloadKind.SOURCES) value?.workflowSourceDisplayStrings().orEmpty() else value?.workflowDisplayStrings().orEmpty()
        }.orEmpty(),
        userQuestions = payload?.get("user_questions_payload")?.let { (it as? JsonObject)?.toUserQuestions() },
        assets = payload.findAssets(),
    )
}

/**
 * Every field is parsed into fields, but only the first field's name, options and free-text flag
 * are copied to the top-level properties.
 */
private fun JsonObject.toUserQuestions(): ComputerUserQuestions {
    val fields = (this["fields"] as? JsonArray).orEmpty().mapNotNull { element ->
        val field = element as? JsonObject ?: return@mapNotNull null
        ComputerUserQuestionField(
            fieldName = field.stringValue("field_name").orEmpty(),
            options = (field["options"] as? JsonArray).orEmpty().mapNotNull { optionElement ->
                val option = optionElement as? JsonObject ?: return@mapNotNull null
                // Each flag is true only for a boolean true; a missing or non-boolean value gives
                // false.
                ComputerUserQuestionOption(option.stringValue("title").orEmpty(), option.stringValue("description").orEmpty(), (option["is_free_text_selection"] as? JsonPrimitive)?.booleanOrNull == true)
            },
            allowMultiChoice = (field["allow_multichoice"] as? JsonPrimitive)?.booleanOrNull == true,
            allowFreeText = (field["allow_free_text"] as? JsonPrimitive)?.booleanOrNull == true,
            allowAttachments = (field["allow_attachments"] as? JsonPrimitive)?.booleanOrNull == true,
        )
    }
    // With no fields, the top-level field name and options are empty and allowFreeText is false.
    val first = fields.firstOrNull()
    return ComputerUserQuestions(
        title = stringValue("title").orEmpty(),
        subtitle = stringValue("subtitle").orEmpty(),
        fieldName = first?.fieldName.orEmpty(),
        options = first?.options.orEmpty(),
        allowFreeText = first?.allowFreeText == true,
        answerSubmissionUuid = stringValue("answer_submission_uuid").orEmpty(),
        responseEndpoint = stringValue("response_endpoint").orEmpty(),
        continueCta = stringValue("continue_cta").orEmpty(),
        denyCta = stringValue("deny_cta").orEmpty(),
        fields = fields,
    )
}

// Collects displayable text, preferring well-known keys before falling back to every value.
private fun JsonElement.workflowDisplayStrings(): List<String> = when (this) {
    is JsonPrimitive -> contentOrNull?.takeIf { it.isNotBlank() }?.let(::listOf) ?: emptyList()
    is JsonArray -> flatMap { it.workflowDisplayStrings() }.distinct()
    is JsonObject -> {
        // Preferred keys are read in this order. All other values are searched only if none of
        // them yields text. For example, {"title":"A","extra":"B"} gives ["A"], while
        // {"extra":"B"} gives ["B"].
        val preferredKeys = listOf("text", "markdown", "content", "query", "question", "title", "description", "label", "value")
        preferredKeys.flatMap { key -> this[key]?.workflowDisplayStrings() ?: emptyList() }
            .ifEmpty { values.flatMap { it.workflowDisplayStrings() } }
            .distinct()
    }
}

/**
 * Accepts either an object with a "sources" array or a bare array; anything else gives an empty
 * list.
 */
private fun JsonElement.workflowSourceDisplayStrings(): List<String> {
    val sources = when (this) {
        is JsonObject -> this["sources"] as? JsonArray
        is JsonArray -> this
        else -> null
    } ?: return emptyList()
    // Each source yields its name, else its url, else meta_data.path, with blanks skipped. Sources
    // with none of these are dropped, and duplicates are removed.
    return sources.mapNotNull { element ->
        val source = element as? JsonObject ?: return@mapNotNull null
        fun JsonObject.value(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        source.value("name") ?: source.value("url") ?: (source["meta_data"] as? JsonObject)?.value("path")
    }.distinct()
}

/**
 * toBoolean is true only for the text "true", ignoring case, so both a JSON true and the string
 * "true" count. A missing value is false.
 */
internal fun JsonObject.toPlan(): ComputerPlan = ComputerPlan(
    goals = (this["goals"] as? JsonArray).orEmpty().mapNotNull { element ->
        val goal = element as? JsonObject ?: return@mapNotNull null
        ComputerPlanGoal((goal["id"] as? JsonPrimitive)?.contentOrNull.orEmpty(), (goal["description"] as? JsonPrimitive)?.contentOrNull.orEmpty(), (goal["final"] as? JsonPrimitive)?.contentOrNull.toBoolean())
    },
    final = (this["final"] as? JsonPrimitive)?.contentOrNull.toBoolean(),
)

// Picks the block field expected for the usage, falling back to the first other key present.
internal fun structuredFieldForUsage(usage: String, block: JsonObject): String {
    // Usages are matched in order. For example, "answer_foo_preview" maps to inline_entity_block,
    // and any unlisted usage maps to markdown_block.
    val primaryField = when {
        usage == "ask_text" -> "markdown_block"
        usage.startsWith("answer_") && usage.endsWith("_preview") -> "inline_entity_block"
        usage == "answer_media_items" || usage == "answer_generated_image" || usage == "answer_generated_video" -> "inline_entity_block"
        usage.startsWith("search_result_") || usage == "sports_widget" -> "widget_block"
        usage.startsWith("workflow_") -> "workflow_block"
        usage == "plan" || usage == "pro_search_steps" -> "plan_block"
        usage == "reasoning_plan" -> "reasoning_plan_block"
        usage == "assets_answer_mode" -> "assets_mode_block"
        usage == "sources_answer_mode" -> "sources_mode_block"
        usage == "hotels_mode" -> "hotels_mode_block"
        usage == "shopping_mode" -> "shopping_mode_block"
        else -> "markdown_block"
    }
    // If the expected field is absent, the first key other than intended_usage is used. For
    // example, usage "plan" with keys intended_usage and markdown_block gives markdown_block, and
    // an empty block gives plan_block.
    return primaryField.takeIf { block.containsKey(it) } ?: block.keys.firstOrNull { it != "intended_usage" } ?: primaryField
}

/**
 * Non-object elements give null, and field picks the kind. The id is also passed to
 * toGeneratedMedia as the usage, so generatedMedia is non-null only when id is
 * answer_generated_image or answer_generated_video.
 */
internal fun JsonElement.toStructuredAnswerBlock(id: String, field: String): ComputerStructuredAnswerBlock? {
    val block = this as? JsonObject ?: return null
    val chunks = (block["chunks"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    val kind = when (field) {
        "markdown_block" -> ComputerStructuredAnswerKind.MARKDOWN
        "plan_block", "reasoning_plan_block" -> ComputerStructuredAnswerKind.PLAN
        "workflow_block" -> ComputerStructuredAnswerKind.WORKFLOW
        "widget_block" -> ComputerStructuredAnswerKind.WIDGET
        "inline_entity_block" -> ComputerStructuredAnswerKind.PREVIEW
        else -> ComputerStructuredAnswerKind.OTHER
    }
    // Plan text comes only from a plan block marked final, using the last goal with a non-blank
    // description.
    val planAnswer = if (kind == ComputerStructuredAnswerKind.PLAN && (block["final"] as? JsonPrimitive)?.booleanOrNull == true) {
        (block["goals"] as? JsonArray)
            .orEmpty()
            .mapNotNull { it as? JsonObject }
            .lastOrNull { (it["description"] as? JsonPrimitive)?.contentOrNull.orEmpty().isNotBlank() }
            ?.let { (it["description"] as? JsonPrimitive)?.contentOrNull }
            .orEmpty()
    } else ""
    // Precedence runs the block's answer, then the joined chunks, then the plan text.
    val answer = (block["answer"] as? JsonPrimitive)?.contentOrNull.orEmpty().ifBlank { chunks.joinToString("") }.ifBlank { planAnswer }
    // The first key ending in _block that holds an object becomes the preview source. Its name,
    // minus the suffix and with underscores replaced by spaces, becomes previewType; for example,
    // shopping_mode_block gives "shopping mode".
    val previewWrapper = block.entries.firstOrNull { (key, value) -> key.endsWith("_block") && value is JsonObject }
    val previewSource = previewWrapper?.value as? JsonObject ?: block
    // Preview blocks are always complete. Other blocks need final true or a progress value of DONE
    // in any case.
    val isFinal = if (kind != ComputerStructuredAnswerKind.PREVIEW) {
        ((block["final"] as? JsonPrimitive)?.booleanOrNull == true) || ((block["progress"] as? JsonPrimitive)?.contentOrNull.equals("DONE", ignoreCase = true))
    } else true
    return ComputerStructuredAnswerBlock(
        id = id,
        answer = answer,
        chunks = chunks,
        complete = isFinal,
        kind = kind,
        previewType = previewWrapper?.key.orEmpty().removeSuffix("_block").replace('_', ' '),
        previewItems = if (kind == ComputerStructuredAnswerKind.PREVIEW || kind == ComputerStructuredAnswerKind.WIDGET) previewSource.toPreviewItems() else emptyList(),
        generatedMedia = previewSource.toGeneratedMedia(id),
        assets = previewSource.findAssets(),
    )
}

/**
 * Collects assets parsed from this object plus those of every descendant, and a null receiver
 * gives an empty list. An object's "assets" array is parsed here and again when recursion reaches
 * its elements, so the distinctBy step removes the repeats. Assets are matched by uuid, or by
 * type, filename and URLs joined when the uuid is blank.
 */
private fun JsonElement?.findAssets(): List<ComputerAsset> {
    val found = when (this) {
        is JsonObject -> this.toAssets() + values.flatMap { it.findAssets() }
        is JsonArray -> flatMap { it.findAssets() }
        else -> emptyList()
    }
    return found.distinctBy { asset -> asset.uuid.ifBlank { listOf(asset.type, asset.filename, asset.downloadUrl, asset.contentUrl).joinToString("|") } }
}

/**
 * An "assets" array takes priority, with non-object elements dropped. Without one, or when
 * "assets" is not an array, the object itself is treated as a single asset if it looks like one.
 */
private fun JsonObject.toAssets(): List<ComputerAsset> {
    val normalizedAssets = (this["assets"] as? JsonArray)
        ?.mapNotNull { it as? JsonObject }
        ?: if (isComputerAssetObject()) listOf(this) else emptyList()
    return normalizedAssets.mapNotNull { asset ->
        val type = asset.assetType()
        // Assets without a type are skipped.
        if (type.isBlank()) return@mapNotNull null
        // When no download matches the type's extension, the first one with a non-blank URL is
        // used; failing that, an empty object makes every download field read blank. For example,
        // a PDF_FILE with URLs "a.docx" and "b.PDF?x=1" picks the second, because the URL is
        // lowercased and its query string stripped.
        val downloads = (asset["download_info"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // Prefer a download whose URL has the extension matching the asset type.
        val download = when (type) {
            "XLSX_FILE" -> downloads.firstOrNull { it.text("url").lowercase().substringBefore('?').endsWith(".xlsx") }
            "SLIDES" -> downloads.firstOrNull { it.text("url").lowercase().substringBefore('?').let { path -> path.endsWith(".ppt") || path.endsWith(".pptx") } }
            "DOCX_FILE" -> downloads.firstOrNull { it.text("url").lowercase().substringBefore('?').endsWith(".docx") }
            "PDF_FILE" -> downloads.firstOrNull { it.text("url").lowercase().substringBefore('?').endsWith(".pdf") }
            "DOC_FILE" -> downloads.firstOrNull { it.text("url").lowercase().substringBefore('?').endsWith(".doc") }
            else -> null
        } ?: downloads.firstOrNull { it.text("url").isNotBlank() } ?: JsonObject(emptyMap())
        // Takes the first preview entry whose url, or thumbnail when url is blank, is non-blank.
        val preview = (asset["preview_info"] as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }
            .firstNotNullOfOrNull { it.text("url").ifBlank { it.text("thumbnail") }.takeIf(String::isNotBlank) }
            .orEmpty()
        val fallback = asset["fallback_info"] as? JsonObject
        // SLIDES and APP both read their payload from the "app" object.
        val payloadKey = when (type) {
            "SLIDES" -> "app"
            "CODE_FILE" -> "code_file"
            "RESEARCH_REPORT" -> "research_report"
            "CHART" -> "chart"
            "FLASHCARDS" -> "flashcards"
            "QUIZ" -> "quiz"
            "GENERATED_IMAGE" -> "generated_image"
            "GENERATED_VIDEO" -> "generated_video"
            "APP" -> "app"
            else -> ""
        }
        // A missing payload or slide_file becomes an empty object, so the lookups below read blank
        // instead of null.
        val payload = asset[payloadKey] as? JsonObject ?: JsonObject(emptyMap())
        val slideFile = asset["slide_file"] as? JsonObject ?: JsonObject(emptyMap())
        val contentUrl = payload.text("url").ifBlank { slideFile.text("url") }
        val fallbackWebViewUrl = fallback?.text("web_view_url").orEmpty()
        val downloadUrl = download.text("url")
        // The name falls back in order through the payload's name, title and filename, the slide
        // file's name, the asset's name and the fallback name.
        val name = payload.text("name").ifBlank { payload.text("title") }.ifBlank { payload.text("filename") }.ifBlank { slideFile.text("name") }.ifBlank { asset.text("name") }.ifBlank { fallback?.text("name").orEmpty() }
        // Viewability depends on the type. For example, a CHART with only a download URL is not
        // viewable, because it needs a content or web-view URL, while an APP needs a payload URL.
        val isViewable = when (type) {
            "APP" -> payload.text("url").isNotBlank()
            "SLIDES" -> payload.text("url").isNotBlank() || downloadUrl.isNotBlank() || fallbackWebViewUrl.isNotBlank()
            "CODE_FILE" -> downloadUrl.isNotBlank() || fallbackWebViewUrl.isNotBlank()
            "RESEARCH_REPORT" -> downloadUrl.isNotBlank() || fallbackWebViewUrl.isNotBlank()
            "CHART" -> contentUrl.isNotBlank() || fallbackWebViewUrl.isNotBlank()
            "FLASHCARDS" -> (payload["flashcards"] as? JsonArray).orEmpty().any { it is JsonObject }
            "QUIZ" -> (payload["questions"] as? JsonArray).orEmpty().any { it is JsonObject }
            "GENERATED_IMAGE", "GENERATED_VIDEO" -> contentUrl.isNotBlank()
            else -> downloadUrl.isNotBlank() || fallbackWebViewUrl.isNotBlank()
        }
        // The filename falls back to the name and finally to "download". isFinal prefers the
        // payload's flag over the asset's and defaults to false, and missing media sizes read as
        // -1.
        ComputerAsset(
            type = type,
            uuid = asset.text("uuid"),
            name = name,
            filename = download.text("filename").ifBlank { payload.text("filename") }.ifBlank { asset.text("filename") }.ifBlank { name }.ifBlank { "download" },
            downloadUrl = downloadUrl,
            webViewUrl = fallbackWebViewUrl,
            isViewable = isViewable,
            previewUrl = payload.text("thumbnail").ifBlank { preview },
            contentUrl = contentUrl,
            description = payload.text("description").ifBlank { fallback?.text("description").orEmpty() },
            mimeType = payload.text("mime_type").ifBlank { download.text("mime_type") },
            isFinal = (payload["final"] as? JsonPrimitive)?.booleanOrNull ?: (asset["final"] as? JsonPrimitive)?.booleanOrNull ?: false,
            isPrimary = (asset["is_primary_asset"] as? JsonPrimitive)?.booleanOrNull == true,
            flashcards = (payload["flashcards"] as? JsonArray).orEmpty().mapNotNull { item ->
                val card = item as? JsonObject ?: return@mapNotNull null
                ComputerFlashcard(card.text("question"), card.text("answer"))
            },
            quizQuestions = (payload["questions"] as? JsonArray).orEmpty().mapNotNull { item ->
                val question = item as? JsonObject ?: return@mapNotNull null
                // A missing or non-integer correct_answer_index becomes 0, and non-primitive
                // options and explanations are dropped.
                ComputerQuizQuestion(
                    question = question.text("question"),
                    options = (question["options"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                    correctAnswerIndex = (question["correct_answer_index"] as? JsonPrimitive)?.intOrNull ?: 0,
                    choiceExplanations = (question["choice_explanations"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                )
            },
            mediaWidth = (payload["image_width"] as? JsonPrimitive)?.intOrNull ?: -1,
            mediaHeight = (payload["image_height"] as? JsonPrimitive)?.intOrNull ?: -1,
        )
    }
}

/**
 * Reads asset_type, else type, and uppercases it, so "pdf_file" matches PDF_FILE.
 */
private fun JsonObject.assetType(): String = text("asset_type").ifBlank { text("type") }.uppercase()

private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

/**
 * An object counts as an asset if its type is in the known set, or if it has any non-blank type
 * together with download_info or fallback_info.
 */
private fun JsonObject.isComputerAssetObject(): Boolean {
    val type = assetType()
    return type in setOf("APP", "SLIDES", "CODE_FILE", "RESEARCH_REPORT", "CHART", "FLASHCARDS", "QUIZ", "GENERATED_IMAGE", "GENERATED_VIDEO", "PDF_FILE", "DOC_FILE", "DOCX_FILE", "XLSX_FILE", "PPT_FILE", "PPTX_FILE", "CSV_FILE", "TXT_FILE", "MARKDOWN_FILE", "PPLX_FILE") ||
        (type.isNotBlank() && (containsKey("download_info") || containsKey("fallback_info")))
}

/**
 * Uses the first listed array key in order, else the first array-valued field, else the object
 * itself as a single item, which is dropped if it has no title, subtitle or image. Non-object
 * array elements are dropped.
 */
private fun JsonObject.toPreviewItems(): List<ComputerStructuredPreviewItem> {
    val arrayKeys = listOf("shopping_widgets", "place_widgets", "knowledge_cards", "generated_media_items", "media_items", "assets", "products", "items")
    val source = arrayKeys.firstNotNullOfOrNull { key -> this[key] as? JsonArray }
        ?: values.filterIsInstance<JsonArray>().firstOrNull()
        ?: return listOfNotNull(toPreviewItem())
    return source.mapNotNull { element -> (element as? JsonObject)?.toPreviewItem() }
}

/**
 * Only the last generated media item is used, and it must be an object; any other usage gives
 * null.
 */
private fun JsonObject.toGeneratedMedia(usage: String): ComputerGeneratedMedia? {
    val type = when (usage) {
        "answer_generated_image" -> ComputerGeneratedMediaType.IMAGE
        "answer_generated_video" -> ComputerGeneratedMediaType.VIDEO
        else -> return null
    }
    val item = (this["generated_media_items"] as? JsonArray).orEmpty().lastOrNull() as? JsonObject ?: return null
    return ComputerGeneratedMedia(
        type = type,
        imageUrl = item.text("image"),
        thumbnailUrl = item.text("thumbnail"),
        url = item.text("url"),
        name = item.text("name"),
        caption = item.text("caption"),
        authorName = item.text("author_name"),
        width = (item["image_width"] as? JsonPrimitive)?.intOrNull ?: -1,
        height = (item["image_height"] as? JsonPrimitive)?.intOrNull ?: -1,
        status = item.text("status"),
    )
}

private fun JsonObject.toPreviewItem(): ComputerStructuredPreviewItem? {
    // This local text shadows the file-level one: it takes several keys and skips blank values
    // rather than stopping at them.
    fun JsonObject.text(vararg keys: String): String = keys.firstNotNullOfOrNull { key -> (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } }.orEmpty()
    // Reads the first element of the array under the key, either as plain text or from one of the sub keys.
    fun JsonObject.nestedText(key: String, vararg subKeys: String): String =
        when (val first = (this[key] as? JsonArray)?.firstOrNull()) {
            is JsonPrimitive -> first.contentOrNull.orEmpty()
            is JsonObject -> first.text(*subKeys)
            else -> ""
        }

    val title = text("title", "name", "label", "headline", "query", "alt_text")
    val subtitle = text("subtitle", "description", "snippet", "price", "price_range", "address", "domain")
    val image = text("image_url", "thumbnail_url", "thumbnail", "image")
        .ifBlank { nestedText("images", "url", "image_url", "src") }
    val destination = text("destination_url", "web_url", "link", "source_url", "url")
    // A destination URL alone does not make an item.
    if (title.isBlank() && subtitle.isBlank() && image.isBlank()) return null
    // When the title is blank, the subtitle moves up to the title and the subtitle is cleared. For
    // example, {"description":"Cheap"} gives title "Cheap" and an empty subtitle.
    return ComputerStructuredPreviewItem(
        title = title.ifBlank { subtitle },
        subtitle = if (title.isBlank()) "" else subtitle,
        imageUrl = image,
        destinationUrl = destination,
    )
}

// Applies JSON Patch operations in order, returning the patched document.
fun applyJsonPatch(root: JsonElement, patches: JsonArray): JsonElement {
    // Each operation produces a new tree and leaves root untouched. Any failing operation throws,
    // so the caller gets no partially patched result.
    var document = root
    patches.forEach { operationElement ->
        val operation = operationElement as? JsonObject ?: error("JSON patch operation must be an object")
        val op = operation.stringValue("op") ?: error("JSON patch operation missing op")
        val path = operation.stringValue("path") ?: error("JSON patch operation missing path")
        val segments = decodeJsonPointer(path)
        // "test" compares with structural equality, and a missing "value" never matches. "copy"
        // reads the source from the current document and inserts it. "add" inserts into arrays,
        // while "replace" overwrites, and both set object keys whether or not they already exist.
        document = when (op) {
            "test" -> if (document.jsonAt(segments) == operation["value"]) document else error("JSON patch test failed")
            "remove" -> document.removeJsonPath(segments)
            "copy" -> document.setJsonPath(segments, document.jsonAt(decodeJsonPointer(operation.stringValue("from") ?: error("copy operation missing from"))), add = true)
            "move" -> document.jsonAt(decodeJsonPointer(operation.stringValue("from") ?: error("move operation missing from"))).let { value ->
                val fromSegments = decodeJsonPointer(operation.stringValue("from") ?: error("move operation missing from"))
                // The moved value is read before removal, and the target path is applied to the
                // document after removal, so array indices in the target refer to the shifted
                // positions.
                document.removeJsonPath(fromSegments).setJsonPath(segments, value, add = true)
            }
            "add", "replace" -> document.setJsonPath(segments, operation["value"] ?: error("$op operation missing value"), add = op == "add")
            else -> error("Unsupported JSON patch operation: $op")
        }
    }
    return document
}

// Splits a JSON pointer into unescaped segments.
private fun decodeJsonPointer(pointer: String): List<String> = when {
    // An empty pointer means the whole document. Tokens are unescaped ~1 before ~0, so "/a~1b/~01"
    // gives ["a/b","~1"].
    pointer.isEmpty() -> emptyList()
    !pointer.startsWith('/') -> throw IllegalArgumentException("Invalid JSON pointer: $pointer")
    else -> pointer.drop(1).split('/').map { token -> token.replace("~1", "/").replace("~0", "~") }
}

/**
 * Throws on a missing object key or a non-numeric array index, and on a numeric index outside the
 * array's range; "-" is not accepted here.
 */
private fun JsonElement.jsonAt(path: List<String>): JsonElement {
    var current = this
    path.forEach { segment ->
        current = when (val node = current) {
            is JsonObject -> node[segment] ?: error("Missing JSON object path: $segment")
            is JsonArray -> node[segment.toIntOrNull() ?: error("Invalid array index: $segment")]
            else -> error("Cannot traverse JSON primitive")
        }
    }
    return current
}

/**
 * Rebuilds only the path being changed, creating missing intermediate containers whose type
 * follows the next segment. For example, setting /a/0 on {} gives {"a":[value]}.
 */
private fun JsonElement.setJsonPath(path: List<String>, newValue: JsonElement, add: Boolean): JsonElement {
    if (path.isEmpty()) return newValue
    val segment = path.first()
    val remaining = path.drop(1)
    return when (this) {
        is JsonObject -> {
            val mutable = toMutableMap()
            // On objects, the value is set whether or not the key exists, so add and replace
            // behave the same here.
            if (remaining.isEmpty()) mutable[segment] = newValue
            else mutable[segment] = (mutable[segment] ?: emptyJsonContainer(remaining.first())).setJsonPath(remaining, newValue, add)
            JsonObject(mutable)
        }
        is JsonArray -> {
            val mutable = toMutableList()
            // "-" means one past the end, which appends.
            val index = if (segment == "-") mutable.size else segment.toIntOrNull() ?: error("Invalid array index: $segment")
            require(index >= 0) { "Invalid array index: $segment" }
            // Pad with nulls so the index can be reached.
            while (mutable.size < index) mutable += JsonNull
            // add inserts and shifts later elements, while replace overwrites but appends at index
            // == size. For example, [a,b] becomes [a,X,b] on add at 1 and [a,X] on replace at 1.
            // Padding means [a] with an add at 3 gives [a,null,null,X].
            if (remaining.isEmpty()) {
                if (add || index == mutable.size) mutable.add(index, newValue) else mutable[index] = newValue
            } else {
                // A position past the end gets a fresh container chosen by the next segment. An
                // existing JSON null at that position cannot be descended into and throws.
                val child = mutable.getOrNull(index) ?: emptyJsonContainer(remaining.first())
                val updatedChild = child.setJsonPath(remaining, newValue, add)
                if (index == mutable.size) mutable += updatedChild else mutable[index] = updatedChild
            }
            JsonArray(mutable)
        }
        else -> error("Cannot set path on JSON primitive")
    }
}

// Numeric or "-" segments need an array, anything else an object.
private fun emptyJsonContainer(nextSegment: String): JsonElement = if (nextSegment == "-" || nextSegment.toIntOrNull() != null) JsonArray(emptyList()) else JsonObject(emptyMap())

private fun JsonElement.removeJsonPath(path: List<String>): JsonElement {
    // The document root cannot be removed, so an empty pointer throws here.
    if (path.isEmpty()) throw IllegalArgumentException("Cannot remove JSON document root")
    val segment = path.first()
    val remaining = path.drop(1)
    return when (this) {
        is JsonObject -> {
            val mutable = toMutableMap()
            // A missing key throws rather than being ignored.
            if (remaining.isEmpty()) mutable.remove(segment) ?: throw IllegalArgumentException("Missing remove path: $segment")
            else mutable[segment] = (mutable[segment] ?: error("Missing remove path: $segment")).removeJsonPath(remaining)
            JsonObject(mutable)
        }
        is JsonArray -> {
            val mutable = toMutableList()
            // "-" is not accepted, and an index outside the array throws from the list access.
            val index = segment.toIntOrNull() ?: error("Invalid array index: $segment")
            if (remaining.isEmpty()) mutable.removeAt(index) else mutable[index] = mutable[index].removeJsonPath(remaining)
            JsonArray(mutable)
        }
        else -> error("Cannot remove path from JSON primitive")
    }
}
