// Stand-in for the host ad SDK's JSON converter field key: names a list field (fieldName declared
// in declaringClass) whose element type a ConverterBuilder is told.
package ai.bellalin.core

class FieldConverter(val fieldName: String, val declaringClass: Class<*>)
