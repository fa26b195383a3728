/*
 * Two video playback flags, both off unless the data sets them.
 */
package ai.bellalin.rendering.models

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

@KeepFieldsAndConstructors
internal class VideoPlayerControls {
    var muteByDefault = false
    var autoPlay = false
}
