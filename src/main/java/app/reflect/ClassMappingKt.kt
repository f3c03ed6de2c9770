/*
 * Maps a Kotlin class to its boxed Java class: a class backed by a primitive, such as Int, gives
 * its wrapper, and any other class gives its own Java class.
 */
package app.reflect

import kotlin.reflect.KClass

public val <T : Any> KClass<T>.javaObjectType: Class<T>
    @Suppress("UNCHECKED_CAST")
    get() {
        if (!java.isPrimitive) {
            return java
        }
        return wrapperOf(java) as Class<T>
    }

// Kept out of the getter: there java names the receiver's KClass.java, not the java.lang package.
private fun wrapperOf(type: Class<*>): Class<*> {
    // A primitive's Class name is its keyword, so int maps to java.lang.Integer; other names
    // return the type unchanged.
    return when (type.name) {
        "double" -> java.lang.Double::class.java
        "float" -> java.lang.Float::class.java
        "long" -> java.lang.Long::class.java
        "int" -> java.lang.Integer::class.java
        "short" -> java.lang.Short::class.java
        "byte" -> java.lang.Byte::class.java
        "char" -> java.lang.Character::class.java
        "boolean" -> java.lang.Boolean::class.java
        "void" -> Void::class.java
        else -> type
    }
}
