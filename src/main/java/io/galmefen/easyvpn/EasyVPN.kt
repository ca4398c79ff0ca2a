package io.galmefen.easyvpn

import android.content.Context

import androidx.annotation.Keep

import io.galmefen.core.NSLog
import io.galmefen.core.GalmefenCore
import io.galmefen.core.extensions.applicationContext
import io.galmefen.core.extensions.getCurrentProcess
import io.galmefen.core.extensions.isMain
import io.galmefen.core.products.ProductWithSettings
import io.galmefen.easyvpn.api.models.SdkSettings
import io.galmefen.easyvpn.bases.ApiController

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@Keep
object EasyVPN : ApiController() {
    @JvmStatic
    var isReady: Boolean = false
        private set
    internal val PRODUCT = ProductWithSettings("easyvpn", SdkSettings::class)
    /**
     * This flips to true when initialization starts, not when it ends, and back to false when it
     * fails, so a later call tries again. isReady marks a successful finish.
     */
    private val initialized = AtomicBoolean(false)
    private val listeners = mutableListOf<(Boolean) -> Unit>()

    init {
        GalmefenCore.register(PRODUCT)
    }

    @JvmStatic
    val version: String
        get() = "2.1.0-beta03"

    @JvmStatic
    val isInitialized: Boolean
        get() {
            return initialized.get()
        }

    @JvmStatic
    val isInitializing: Boolean
        get() {
            // True once initialization has started but has not yet succeeded.
            return !isReady && isInitialized
        }
    /**
     * Initializes the SDK for the given account.
     * The optional [listener] is called with the availability once initialization has finished.
     * Only the main process of the app initializes the SDK.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun initialize(context: Context, accountId: String, listener: ((Boolean) -> Unit)? = null) {
        // Other processes return without initializing. When the current process is unknown,
        // initialization goes ahead.
        context.getCurrentProcess()?.apply {
            if (!isMain(context)) return
        }
        // Only the first caller, or the first after a failure, launches initialization. Later
        // callers just queue their listener or get called back.
        if (!initialized.compareAndSet(false, true)) {
            listener?.apply { wait(this) }
            return
        }
        // The listener is queued before the launch so the completion notification cannot pass it
        // by.
        listener?.apply { wait(this) }
        coroutineScope.launch {
            Coroutines.doInitialize(context, accountId)
        }
    }

    @Keep
    object Coroutines {
        suspend fun initialize(context: Context, accountId: String) {
            context.getCurrentProcess()?.apply {
                if (!isMain(context)) return
            }
            // This shares the flag with initialize(), so only one of the two entry points runs
            // doInitialize at a time.
            if (!initialized.compareAndSet(false, true)) {
                wait()
                return
            }
            doInitialize(context, accountId)
        }

        /**
         * Resumes once the listeners fire, or at once if the SDK is already ready.
         */
        suspend fun wait() {
            suspendCancellableCoroutine { cont ->
                EasyVPN.wait {
                    cont.resume(Unit)
                }
            }
        }

        /**
         * Initializes the core SDK and fetches the product settings, then notifies the listeners.
         * Errors are logged and reported to the listeners as an unavailable SDK.
         */
        internal suspend fun doInitialize(context: Context, accountId: String) {
            NSLog.i("Initializing VPN SDK...")
            try {
                val coreSDKInit = GalmefenCore.initialize(context, accountId, PRODUCT)
                // This runs before the core result is checked, so it runs even when core
                // initialization failed.
                PeerSdkInitializer.initialize(context)
                // require throws IllegalArgumentException, so a core failure and missing settings
                // both take the failure path below.
                require(coreSDKInit) { "Core SDK could not be initialized" }
                PRODUCT.getSettings(context)
                    ?: throw IllegalArgumentException("SDK settings could not be fetched")
            } catch (e: Throwable) {
                NSLog.e("Could not initialize VPN SDK", e)
                onSdkInitializationFailed()
                return
            }
            NSLog.i("VPN SDK initialized!")
            onSdkInitialized()
        }
    }

    private suspend fun onSdkInitializationFailed() {
        // Listeners run on the main thread. isReady stays false after a failure.
        withContext(Dispatchers.Main) {
            initialized.set(false)
            invokeListeners()
        }
    }


    private suspend fun onSdkInitialized() {
        withContext(Dispatchers.Main) {
            // isReady is set before the listeners run, so isAvailable() called inside them passes
            // the isInitializing check.
            isReady = true
            invokeListeners()
        }
    }


    @JvmStatic
    @Synchronized
    fun wait(listener: (Boolean) -> Unit) {
        // Once ready, a new listener is called immediately instead of being queued.
        if (isReady) {
            listener(isAvailable())
            return
        }
        listeners.add(listener)
    }

    private fun invokeListeners() {
        // Each listener is called once; the list is taken and emptied under wait's lock.
        val pending = synchronized(this) { listeners.toList().also { listeners.clear() } }
        pending.forEach {
            it(isAvailable())
        }
    }

    /**
     * When sdk is initialized. This method will return `true` if no crazy errors happen.
     */
    @JvmStatic
    fun isAvailable(): Boolean {
        // A failed precondition or any exception yields false.
        return runCatching {
            val context = requireNotNull(applicationContext)
            require(isInitialized) { "EasyVPN has not been initialized. Did you forget to call .initialize()?" }
            require(!isInitializing) { "EasyVPN is not ready yet. It is being initialized" }
            require(PRODUCT.settings != null) { "SDK settings are not available" }
            GalmefenCore.isAvailable(context, PRODUCT)
        }.getOrElse { false }
    }
}
