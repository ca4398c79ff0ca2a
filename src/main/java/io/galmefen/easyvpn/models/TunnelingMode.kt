package io.galmefen.easyvpn.models

import androidx.annotation.Keep

/**
 * Which apps the VPN routes: all (KILL_SWITCH), only the app list, or all but the app list.
 */
@Keep
enum class TunnelingMode {
    KILL_SWITCH,
    ONLY_ADDED_APPS,
    ONLY_NOT_ADDED_APPS
}
