// Stand-in for the host ad SDK's JSON model marker: a class the JSON converter builds and fills by
// reflection, so its fields and constructors must be kept as they are.
package ai.bellalin.common.utils.json

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class KeepFieldsAndConstructors
