/*
 * Guards SDK calls. runIfSdkAvailable first lets reinitializeSdk start initialization with the
 * stored account id when the SDK is neither available nor initializing. It then runs the block
 * only if EasyVPN reports available, and otherwise throws IllegalArgumentException.
 */
package io.galmefen.easyvpn

import android.content.Context
import io.galmefen.core.NSLog
import io.galmefen.core.NSSettings
import io.galmefen.core.extensions.requireApplicationContext

/**
 * Tries to reinitialize the SDK with current accountId
 * and runs [block] if the SDK is available
 */
internal suspend inline fun <T> runIfSdkAvailable(block: suspend () -> T): T {
    // With no stored account id, no reinitialization is tried and availability is checked as it
    // stands.
    requireApplicationContext().let { context ->
        NSSettings.getAccountId(context)?.let { reinitializeSdk(context, it) }
    }

    if (EasyVPN.isAvailable()) {
        return block()
    }

    throw IllegalArgumentException("EasyVPN unavailable: settings not loaded. Try again or use .isAvailable to verify if it is available.")
}

/**
 * @suppress
 */
private suspend fun reinitializeSdk(context: Context, accountId: String) {
    if (!EasyVPN.isAvailable() && !EasyVPN.isInitializing) {
        NSLog.w( "SDK is not available, trying to re-initialize (accountId = $accountId)")

        EasyVPN.Coroutines.doInitialize(context, accountId)
    }
}
