/*
 * Declares callbacks taking a URL string to load, plus argument-free start and stop events.
 */
package ai.bellalin.rendering

interface ViewActionListener {
    fun onUrlLoad(url: String)
    fun onStart()
    fun onStop()
}
