// Stand-in for the host ad SDK's reflective JSON converter: builds a model class from a JSONObject
// (fields matched to JSON keys by name) and writes a model back out as a JSONObject.
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.json.IgnoreField
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.math.BigDecimal

class ConverterBuilder<T> {
    private val listFields = HashMap<Pair<Class<*>, String>, ListFieldConverter>()

    /**
     * Tells how to build the list field `field` and its elements.
     */
    fun addField(field: FieldConverter, list: ListFieldConverter): ConverterBuilder<T> {
        listFields[field.declaringClass to field.fieldName] = list
        return this
    }

    /**
     * Builds cls from json, or null when it cannot. The instance comes from the no-arg
     * constructor, else from the primary constructor (Kotlin defaults apply to missing keys);
     * then every field of the class chain named by a JSON key is set, except @IgnoreField ones.
     * Number and boolean fields also take numeric or "true"/"false" strings, Any fields keep the
     * org.json value, lists are built element by element and other classes are converted in turn.
     */
    fun convert(json: JSONObject, cls: Class<out T>): T? {
        return try {
            @Suppress("UNCHECKED_CAST")
            fromJson(json, cls) as T
        } catch (e: Exception) {
            Logger.iLog(TAG, "Could not convert JSON to ${cls.simpleName}: $e")
            null
        }
    }

    /**
     * Writes the fields of obj's class chain (not static, not @IgnoreField, not null) under their
     * names; models nest as objects, lists become arrays and enums their names.
     */
    fun convert(obj: T): JSONObject = toJson(obj as Any)

    private fun fromJson(json: JSONObject, cls: Class<*>): Any {
        val instance = newInstance(json, cls)
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            for (field in c.declaredFields) {
                if (!isData(field) || !json.has(field.name) || isIgnored(field)) continue
                val value = toValue(json.get(field.name), field.type, field.genericType, c, field.name)
                if (value == null && field.type.isPrimitive) continue
                field.isAccessible = true
                field.set(instance, value)
            }
            c = c.superclass
        }
        return instance
    }

    private fun newInstance(json: JSONObject, cls: Class<*>): Any {
        cls.declaredConstructors.firstOrNull { it.parameterTypes.isEmpty() }?.let {
            it.isAccessible = true
            return it.newInstance()
        }
        val fields = cls.declaredFields.filter { isData(it) }
        val fieldTypes = fields.map { it.type }
        val constructors = cls.declaredConstructors.filter { !isDefaultsConstructor(it) }
        // The primary constructor takes the fields in their order. Where the runtime lists the
        // fields in another order, the constructor gets no JSON values (all defaults apply) and
        // the fields are set by name afterwards.
        val matching = constructors.firstOrNull { it.parameterTypes.toList() == fieldTypes }
        val primary: Constructor<*> = matching ?: constructors.maxByOrNull { it.parameterTypes.size }
            ?: throw IllegalArgumentException("No constructor for ${cls.name}")
        val types = primary.parameterTypes
        val names = if (matching != null) fields.map { it.name } else null
        val args = Array(types.size) { i ->
            val name = names?.get(i)
            if (name != null && json.has(name)) {
                toValue(json.get(name), types[i], primary.genericParameterTypes[i], cls, name) ?: zeroOf(types[i])
            } else {
                zeroOf(types[i])
            }
        }
        val defaults = cls.declaredConstructors.firstOrNull {
            isDefaultsConstructor(it) && it.parameterTypes.size == types.size + 2 &&
                it.parameterTypes.take(types.size) == types.toList()
        }
        if (defaults != null) {
            var mask = 0
            for (i in types.indices) {
                val name = names?.get(i)
                if (name == null || !json.has(name)) mask = mask or (1 shl i)
            }
            defaults.isAccessible = true
            return defaults.newInstance(*args, mask, null)
        }
        primary.isAccessible = true
        return primary.newInstance(*args)
    }

    private fun toValue(raw: Any?, type: Class<*>, genericType: Type, owner: Class<*>, name: String): Any? {
        if (raw == null || raw == JSONObject.NULL) return null
        return when (type) {
            String::class.java -> raw.toString()
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> number(raw).toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> number(raw).toLong()
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> number(raw).toShort()
            Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> number(raw).toByte()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> number(raw).toDouble()
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> number(raw).toFloat()
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType ->
                raw as? Boolean ?: raw.toString().equals("true", ignoreCase = true)
            else -> when {
                raw is JSONArray && type.isAssignableFrom(ArrayList::class.java) ->
                    toList(raw, genericType, owner, name)
                raw is JSONObject && !type.isAssignableFrom(JSONObject::class.java) -> fromJson(raw, type)
                else -> raw
            }
        }
    }

    private fun toList(array: JSONArray, genericType: Type, owner: Class<*>, name: String): MutableList<Any?> {
        val rule = listFields[owner to name]
        @Suppress("UNCHECKED_CAST")
        val list = (rule?.factory?.create() ?: ArrayList<Any?>()) as MutableList<Any?>
        val elementType: Type = rule?.elementClass ?: elementTypeOf(genericType)
        val elementClass = rawClassOf(elementType)
        for (i in 0 until array.length()) {
            list.add(toValue(array.get(i), elementClass, elementType, owner, name))
        }
        return list
    }

    private fun toJson(obj: Any): JSONObject {
        val json = JSONObject()
        var c: Class<*>? = obj.javaClass
        while (c != null && c != Any::class.java) {
            for (field in c.declaredFields) {
                if (!isData(field) || isIgnored(field) || json.has(field.name)) continue
                field.isAccessible = true
                val value = field.get(obj) ?: continue
                json.put(field.name, toJsonValue(value))
            }
            c = c.superclass
        }
        return json
    }

    private fun toJsonValue(value: Any): Any = when (value) {
        is String, is Number, is Boolean, is JSONObject, is JSONArray -> value
        is Enum<*> -> value.name
        is Collection<*> -> JSONArray().also { array -> value.forEach { array.put(it?.let(::toJsonValue) ?: JSONObject.NULL) } }
        else -> toJson(value)
    }

    private fun isData(field: Field): Boolean = !Modifier.isStatic(field.modifiers) && !field.isSynthetic

    /**
     * @IgnoreField on a Kotlin property sits on its synthetic `get<Name>$annotations` method.
     */
    private fun isIgnored(field: Field): Boolean {
        if (field.isAnnotationPresent(IgnoreField::class.java)) return true
        val getter = "get" + field.name.replaceFirstChar { it.uppercaseChar() } + "\$annotations"
        val plain = field.name + "\$annotations"
        return field.declaringClass.declaredMethods.any {
            (it.name == getter || it.name == plain) && it.isAnnotationPresent(IgnoreField::class.java)
        }
    }

    private fun isDefaultsConstructor(constructor: Constructor<*>): Boolean =
        constructor.parameterTypes.lastOrNull()?.name == "kotlin.jvm.internal.DefaultConstructorMarker"

    private fun number(raw: Any): Number = raw as? Number ?: BigDecimal(raw.toString())

    private fun zeroOf(type: Class<*>): Any? = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Char::class.javaPrimitiveType -> 0.toChar()
        Byte::class.javaPrimitiveType -> 0.toByte()
        Short::class.javaPrimitiveType -> 0.toShort()
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Float::class.javaPrimitiveType -> 0f
        Double::class.javaPrimitiveType -> 0.0
        else -> null
    }

    private fun elementTypeOf(listType: Type): Type {
        val argument = (listType as? ParameterizedType)?.actualTypeArguments?.firstOrNull() ?: return Any::class.java
        return if (argument is WildcardType) argument.upperBounds.first() else argument
    }

    private fun rawClassOf(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is WildcardType -> rawClassOf(type.upperBounds.first())
        else -> Any::class.java
    }

    private companion object {
        const val TAG = "ConverterBuilder"
    }
}
