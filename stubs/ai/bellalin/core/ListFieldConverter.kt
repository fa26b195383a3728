// Stand-in for the host ad SDK's JSON converter list rule: how a list field is built (factory)
// and what its elements become (elementClass).
package ai.bellalin.core

class ListFieldConverter(val factory: ListInstanceFactory<*>, val elementClass: Class<*>)
