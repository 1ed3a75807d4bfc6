/*
 * Names the six capabilities a probe reports on, each carrying a human-readable label.
 */
package app.perplexity.core.system

enum class SystemCapability(val label: String) {
    VOICE_ROLE("Voice assistant role"),
    SPEECH_RECOGNITION("Speech recognition"),
    WIDGETS("Home-screen widgets"),
    NOTIFICATIONS("Notifications"),
    APP_FUNCTIONS("App Functions API"),
    VENDOR_HOTWORD("Vendor hotword support"),
}
