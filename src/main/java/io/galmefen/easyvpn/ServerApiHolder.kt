/*
 * Creates one ServerApi lazily from the easyvpn ApiFactory.
 */
package io.galmefen.easyvpn

import io.galmefen.core.api.ApiFactory

/**
 * @suppress
 */
internal val serverApi by lazy {
    ApiFactory.easyvpn.create<ServerApi>(ServerApi::class)
}
