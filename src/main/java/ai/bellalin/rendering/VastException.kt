/*
 * Wraps a VastError so it can be thrown; equality, hash and toString depend only on that error
 * code, so two instances with equal codes compare equal.
 */
package ai.bellalin.rendering

/**
 * Exception subclass that holds a reference to a [VastError].
 */
data class VastException(
    val vastErrorCode: VastError,
) : Exception() {
    override fun toString() = "VastException(vastErrorCode=$vastErrorCode)"

    override fun hashCode(): Int = vastErrorCode.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VastException) return false
        return this.vastErrorCode == other.vastErrorCode
    }
}
