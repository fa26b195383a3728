/*
 * Asset error strings, each a code and a name joined by a comma.
 */
package ai.bellalin.rendering

object ErrorCodes {
    const val invalidAssetUrlError = "MES-101,InvalidAssetUrl"
    const val emptyAssetValueError = "MES-102,EmptyAssetValue"
    const val failToDownloadImageError = "MES-103,FailToDownloadImage"

}
