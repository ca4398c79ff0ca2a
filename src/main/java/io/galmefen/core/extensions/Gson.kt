/*
 * Holds one lazily built Gson and a fromJson overload taking a KClass.
 */
package io.galmefen.core.extensions

import com.google.gson.Gson

import kotlin.reflect.KClass

val GSON by lazy { Gson() }

fun <T : Any> Gson.fromJson(json: String, classOfT: KClass<T>): T = fromJson(json, classOfT.java)
