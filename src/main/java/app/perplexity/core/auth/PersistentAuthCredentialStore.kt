/*
 * Contract to read, write and clear one persisted authentication record.
 */
package app.perplexity.core.auth

public interface PersistentAuthCredentialStore {
    public fun read(): PersistedAuthRecord?

    public fun write(record: PersistedAuthRecord): Boolean

    public fun clear(): Boolean
}
