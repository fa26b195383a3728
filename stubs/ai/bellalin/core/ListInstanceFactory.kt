// Stand-in for the host ad SDK's JSON converter list factory: makes a new, empty, mutable list for
// each list field the converter fills.
package ai.bellalin.core

abstract class ListInstanceFactory<T> {
    abstract fun create(): Any

    @Suppress("UNCHECKED_CAST")
    open fun createList(): T = create() as T
}
