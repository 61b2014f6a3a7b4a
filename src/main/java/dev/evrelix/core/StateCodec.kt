/*
 * Converts stored, durable and live snapshots to JSON and back, reporting every decode as Decoded,
 * Unsupported or Corrupt instead of throwing. Each decode checks a character limit first, then
 * reads schemaVersion before the typed decode. decodeRecoverable falls back to salvageDurable when
 * a full snapshot is corrupt. salvageDurable keeps only the durable part and passes it through
 * decodeDurable, the one path that upgrades version 0 records.
 */
package dev.evrelix.core

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Versioned JSON codec for stored state. Unknown keys are rejected, a legacy
 * version 0 durable record is upgraded, and other versions are reported as unsupported.
 */
object StateCodec {
    /**
     * 4,194,304 characters; longer text is reported as size_limit before any parsing is attempted.
     */
    private const val MAX_CHARACTERS = 4 * 1024 * 1024

    /**
     * Any extra key makes decoding throw, which is reported as invalid_json_or_shape;
     * encodeDefaults makes encoded text include default-valued fields as well.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
        isLenient = false
    }

    fun encode(snapshot: StoredSnapshot): String = json.encodeToString(snapshot)

    fun encodeDurable(snapshot: DurableSnapshot): String = json.encodeToString(snapshot)

    fun encodeLive(snapshot: LiveSnapshot): String = json.encodeToString(snapshot)

    /**
     * Only schemaVersion 1 is decoded here. Any other number comes back as Unsupported with that
     * number, and a missing version becomes Corrupt with invalid_value.
     */
    fun decode(text: String): DecodeResult<StoredSnapshot> =
        checked(text) { json.decodeFromString<StoredSnapshot>(text) }

    /**
     * An Unsupported result is returned unchanged, so only Corrupt text is cut down to its durable
     * part, for example a file whose live part carries an extra key.
     */
    fun decodeRecoverable(text: String): DecodeResult<StoredSnapshot> = when (val decoded = decode(text)) {
        is DecodeResult.Decoded, is DecodeResult.Unsupported -> decoded
        is DecodeResult.Corrupt -> salvageDurable(text)
    }

    /**
     * The durable object is re-serialized and decoded on its own, ignoring the outer version. Any
     * success is marked migrated, with live set to null.
     */
    private fun salvageDurable(text: String): DecodeResult<StoredSnapshot> {
        if (text.length > MAX_CHARACTERS) return DecodeResult.Corrupt("size_limit")
        return try {
            val durable = json.parseToJsonElement(text).jsonObject["durable"]
                ?: return DecodeResult.Corrupt("missing_durable")
            when (val result = decodeDurable(durable.toString())) {
                is DecodeResult.Decoded -> DecodeResult.Decoded(
                    StoredSnapshot(durable = result.value, live = null),
                    migrated = true
                )
                is DecodeResult.Corrupt -> result
                is DecodeResult.Unsupported -> result
            }
        } catch (_: SerializationException) {
            DecodeResult.Corrupt("invalid_json_or_shape")
        } catch (_: IllegalArgumentException) {
            DecodeResult.Corrupt("invalid_value")
        } catch (_: IllegalStateException) {
            DecodeResult.Corrupt("invalid_value")
        }
    }

    fun decodeDurable(text: String): DecodeResult<DurableSnapshot> {
        if (text.length > MAX_CHARACTERS) return DecodeResult.Corrupt("size_limit")
        return try {
            when (val version = version(text)) {
                0 -> {
                    // Version 0 keeps its fields flat; they are regrouped into timing settings and
                    // progress, and enabled becomes enabledIntent.
                    val legacy = json.decodeFromString<LegacyDurableV0>(text)
                    DecodeResult.Decoded(
                        DurableSnapshot(
                            revision = legacy.revision,
                            settings = TimingSettings(
                                workMinutes = legacy.workMinutes,
                                windowMinutes = legacy.windowMinutes,
                                restMinutes = legacy.restMinutes
                            ),
                            progress = Progress(legacy.total, legacy.streak, legacy.badges),
                            enabledIntent = legacy.enabled
                        ),
                        migrated = true
                    )
                }
                1 -> DecodeResult.Decoded(json.decodeFromString<DurableSnapshot>(text))
                else -> DecodeResult.Unsupported(version)
            }
        } catch (_: SerializationException) {
            DecodeResult.Corrupt("invalid_json_or_shape")
        } catch (_: IllegalArgumentException) {
            DecodeResult.Corrupt("invalid_value")
        }
    }

    /**
     * Live text gets no version check here, only the size limit and the strict shape.
     */
    fun decodeLive(text: String): DecodeResult<LiveSnapshot> {
        if (text.length > MAX_CHARACTERS) return DecodeResult.Corrupt("size_limit")
        return try {
            DecodeResult.Decoded(json.decodeFromString<LiveSnapshot>(text))
        } catch (_: SerializationException) {
            DecodeResult.Corrupt("invalid_json_or_shape")
        } catch (_: IllegalArgumentException) {
            DecodeResult.Corrupt("invalid_value")
        }
    }

    /**
     * A version that is absent or not an integer throws IllegalArgumentException, as does text
     * that is not a JSON object, so callers report these as invalid_value.
     */
    private fun version(text: String): Int =
        json.parseToJsonElement(text).jsonObject["schemaVersion"]?.jsonPrimitive?.intOrNull
            ?: throw IllegalArgumentException("missing_version")

    /**
     * The lambda runs only after the version is confirmed as 1; because the function is inline,
     * the lambda's exceptions are caught by this try.
     */
    private inline fun <T> checked(
        text: String,
        decode: () -> T
    ): DecodeResult<T> {
        if (text.length > MAX_CHARACTERS) return DecodeResult.Corrupt("size_limit")
        return try {
            when (val version = version(text)) {
                1 -> DecodeResult.Decoded(decode())
                else -> DecodeResult.Unsupported(version)
            }
        } catch (_: SerializationException) {
            DecodeResult.Corrupt("invalid_json_or_shape")
        } catch (_: IllegalArgumentException) {
            DecodeResult.Corrupt("invalid_value")
        }
    }

}
