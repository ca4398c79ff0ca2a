/*
 * Extensions that store objects as JSON strings and enums by their constant name in
 * SharedPreferences, using the GSON instance. Reads turn missing keys and failures into null or a
 * fallback. Writes run on an Editor, usually inside edit { }.
 */
package io.galmefen.core.extensions

import android.content.SharedPreferences
import java.lang.reflect.Type
import kotlin.reflect.KClass

/**
 * Changes go through apply(), so they are written asynchronously and nothing reports whether the
 * write succeeded.
 */
fun SharedPreferences.edit(f: (SharedPreferences.Editor) -> Unit) =
    edit().also(f).apply()

inline fun <reified T:Any> SharedPreferences.getObject(key: String) =
    getObject<T>(key, T:: class.java)

fun <T:Any?> SharedPreferences.getObject(key: String, clazz: KClass<*>) =
    getObject<T>(key, clazz.java)

/**
 * A missing key gives null. A parse failure, a non-string value under the key, or a failed cast
 * also gives null, because everything is wrapped in runCatching.
 */
@Suppress("UNCHECKED_CAST")
fun <T:Any?> SharedPreferences.getObject(key: String, type: Type): T? = runCatching {
    getString(key, null)?.let { GSON.fromJson(it, type) as? T }
}.getOrElse { null }

fun SharedPreferences.Editor.putObject(key: String, value: Any?, clazz: KClass<*>) =
    putObject(key, value, clazz.java)

/**
 * With no type given, the value's runtime class drives serialization. A null value, or a
 * serialization failure, passes a null string to putString.
 */
fun SharedPreferences.Editor.putObject(key: String, value: Any?, type: Type? = null) =
    putString(key, runCatching { value?.run {
        GSON.toJson(this, type ?: javaClass)
    }}.getOrNull())


/**
 * If the stored name matches no constant of T, enumValueOf throws and the fallback e is returned
 * instead.
 */
inline fun <reified T: Enum<T>> SharedPreferences.getEnum(key: String, e: T? = null) =
    runCatching {
        getString(key, null)?.let { enumValueOf<T>(it) }
    }.getOrNull() ?: e


fun SharedPreferences.Editor.putEnum(key: String, value: Enum<*>?) =
    putString(key, value?.name)
