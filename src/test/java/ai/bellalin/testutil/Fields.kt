package ai.bellalin.testutil

/** The value of the field [name] (private ones too), looked up along the class chain. */
fun Any.field(name: String): Any? {
    var c: Class<*>? = javaClass
    while (c != null) {
        c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(this) }
        c = c.superclass
    }
    throw NoSuchFieldException(name)
}
