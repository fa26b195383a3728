/*
 * Test helpers that read a field by reflection, private ones included, and list the TRACKING
 * broadcasts Robolectric recorded for the application, each turned into an "EVENT=value" string.
 */
package ai.bellalin.testutil

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The value of the field [name] (private ones too), looked up along the class chain. */
fun Any.field(name: String): Any? {
    var c: Class<*>? = javaClass
    while (c != null) {
        // The first class up the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name.
        c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(this) }
        c = c.superclass
    }
    throw NoSuchFieldException(name)
}

/** The TRACKING broadcasts sent so far, each as "EVENT=value". */
fun trackingBroadcasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
    .filter { it.action == "TRACKING" }
    .map { i -> i.extras!!.keySet().single().let { "$it=${i.getStringExtra(it)}" } }
