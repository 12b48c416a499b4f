package com.bririria.amethyst.commons.napplet.protocol

import com.bririria.amethyst.commons.napplet.NappletCapability
import com.bririria.amethyst.commons.napplet.NappletNotification
import com.bririria.quartz.nip01Core.core.Event

/**
 * Response the bridge returns to a napplet operation.
 */
sealed interface NappletResponse {
    /** Public key returned to the napplet. */
    data class PublicKey(
        val pubkey: String,
    ) : NappletResponse

    /**
     * Published event together with the relays it was posted to.
     */
    data class Published(
        val event: Event,
        val relays: List<String>,
    ) : NappletResponse

    /**
     * Events returned for a query.
     */
    data class Events(
        val events: List<Event>,
    ) : NappletResponse

    /**
     * Registered action with its id and optional binding.
     */
    data class ActionRegistered(
        val actionId: String,
        val binding: String? = null,
    ) : NappletResponse

    /** Subscription was set up. */
    data object Subscribed : NappletResponse

    /** Stored value; `null` if the key wasn't set. */
    data class StorageValue(
        val value: String?,
    ) : NappletResponse

    /** Plain text result. */
    data class Text(
        val value: String,
    ) : NappletResponse

    /** List of string results. */
    data class Strings(
        val values: List<String>,
    ) : NappletResponse

    /** Raw JSON result. */
    data class Json(
        val raw: String,
    ) : NappletResponse

    /**
     * Binary resource body with its MIME type.
     */
    data class Bytes(
        val bytes: ByteArray,
        val contentType: String,
    ) : NappletResponse {
        /**
         * Overridden because a data class compares a ByteArray by identity, so two responses with
         * equal bytes would otherwise be unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Bytes) return false
            return contentType == other.contentType && bytes.contentEquals(other.bytes)
        }

        /**
         * Must stay consistent with equals: it hashes the array contents, not its identity, and
         * combines them with the content type.
         */
        override fun hashCode(): Int = 31 * contentType.hashCode() + bytes.contentHashCode()
    }

    /**
     * `schemes` are the supported URL schemes, `maxBytes` the per-resource
     * size limit and `maxUrls` the batch limit.
     */
    data class ResourceInfo(
        val schemes: List<String>,
        val maxBytes: Long,
        val maxUrls: Int,
    ) : NappletResponse

    /**
     * One entry of a bulk resource result: either a `resource` or an
     * `error` with an optional `message`.
     */
    data class ResourceItem(
        val url: String,
        val resource: Bytes? = null,
        val error: String? = null,
        val message: String? = null,
    )

    /** Resource entries returned in bulk. */
    data class ResourceItems(
        val items: List<ResourceItem>,
    ) : NappletResponse

    /**
     * Resource request failure with an error code and an optional message.
     */
    data class ResourceFailure(
        val error: String,
        val message: String? = null,
    ) : NappletResponse

    /** Uploaded media; `url` points to the uploaded resource. */
    data class Uploaded(
        val url: String,
        val sha256: String? = null,
        val size: Long? = null,
        val mimeType: String? = null,
    ) : NappletResponse

    /** Payment result. `preimage` is `null` when the wallet didn't surface it. */
    data class Paid(
        val preimage: String?,
    ) : NappletResponse

    /** Success without a payload. */
    data object Done : NappletResponse

    /** Theme colors. */
    data class Theme(
        val background: String,
        val text: String,
        val primary: String,
    ) : NappletResponse

    /**
     * Carries the id of a notification the napplet created.
     */
    data class NotifyCreated(
        val id: String,
    ) : NappletResponse

    /**
     * Carries the napplet's notifications as a list.
     */
    data class NotifyListed(
        val notifications: List<NappletNotification>,
    ) : NappletResponse

    /** Permission denial; `reason` explains why. */
    data class Denied(
        val capability: NappletCapability,
        val reason: String,
    ) : NappletResponse

    /** Operation isn't supported by this bridge. */
    data class Unsupported(
        val operation: String,
    ) : NappletResponse

    /** Generic failure with a reason. */
    data class Failed(
        val reason: String,
    ) : NappletResponse
}
