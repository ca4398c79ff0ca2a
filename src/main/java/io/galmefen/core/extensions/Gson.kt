package io.galmefen.core.extensions

import I3.d_2

import kotlin.reflect.KClass

/**
 * One shared instance, created on first use.
 */
val GSON by lazy { d_2() }

fun <T : Any> d_2.fromJson(json: String, classOfT: KClass<T>): T = j(json, classOfT.java)
