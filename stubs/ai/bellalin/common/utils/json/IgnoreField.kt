// Stand-in for the host ad SDK's JSON skip marker: a property the JSON converter neither fills nor
// writes out. On a property it lands on Kotlin's synthetic `get<Name>$annotations` method, on a
// field on the Field; the converter looks at both.
package ai.bellalin.common.utils.json

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreField
