/*
 * Wires the key system for one Application. It builds the cache, an Initializer, and an init
 * request from the app key and package name. It then launches the init call on an IO coroutine and
 * returns the resolver at once, before that call ends, logging the InitResult when it does.
 */
package droom.daro.mediation.sdk.resolve

import android.app.Application
import droom.daro.mediation.sdk.cache.KeyCache
import droom.daro.mediation.sdk.log.SdkLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts the key system; the init API call runs as the init job that the resolver joins on a miss.
 */
internal object KeySystem {
    fun start(application: Application): KeySource {
        val cache = KeyCache(application)
        val initializer = Initializer(application, cache)
        val request = InitRequest(readAppKey(application), application.packageName)
        initializer.initJob = CoroutineScope(Dispatchers.IO).launch {
            SdkLogger.log("Init API finished: ${initializer.fetchInit(request)}")
        }
        return KeyResolverFactory.create(application, cache, initializer)
    }
}
