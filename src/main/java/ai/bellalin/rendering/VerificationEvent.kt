/*
 * A Tracker event that also carries a verification vendor key and its parameters, with constants
 * for a reason key and its default value.
 */
package ai.bellalin.rendering

internal class VerificationEvent(
    internal var vendorKey: String?,
    internal var verificationParams: String?,
    url: String?,
    eventId: Int,
    eventType: Tracker.EventType?,
    extras: Map<String, String>?
) :
    Tracker(url, eventId, eventType, extras) {
    companion object {
        const val REASON_KEY = "[REASON]"
        const val DEFAULT_REASON = 2
    }
}
