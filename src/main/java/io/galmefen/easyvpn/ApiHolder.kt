/*
 * Lazily builds one shared ApiFactory and exposes it as ApiFactory.easyvpn.
 */
package io.galmefen.easyvpn

import io.galmefen.core.api.ApiFactory

private val apiFactory: ApiFactory by lazy {
    ApiFactory("https://api.example/api/v1/sdk/easyvpn/")
}


val ApiFactory.Companion.easyvpn: ApiFactory
    get() = apiFactory
