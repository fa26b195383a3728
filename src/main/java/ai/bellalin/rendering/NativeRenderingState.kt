/*
 * Extends RenderingState with the one nullable omidJs field for native ads.
 */
package ai.bellalin.rendering

/**
 * Rendering state of a native ad, carrying the OMID JS its session is created with, which stays
 * null until a caller assigns it.
 */
class NativeRenderingState : RenderingState() {
    var omidJs: String? = null
}
