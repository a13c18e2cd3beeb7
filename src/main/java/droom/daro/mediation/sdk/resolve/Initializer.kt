/*
 * Fetches init data from the server, writes each successful response into the shared KeyCache and
 * turns the outcome into an InitResult. A first failure goes one of two ways. If cached data
 * exists and the error is not a BlockingRetryError, it returns the failure at once and retries in
 * the background on its own IO scope. Otherwise it retries once in line and marks the cache as
 * failed if that retry also fails. initJob is held here so other code can join it.
 */
package droom.daro.mediation.sdk.resolve

import android.app.Application
import android.content.Context
import com.skydoves.sandwich.ApiResponse
import droom.daro.mediation.sdk.api.InitApi
import droom.daro.mediation.sdk.cache.KeyCache
import droom.daro.mediation.sdk.cache.markInitFailed
import droom.daro.mediation.sdk.cache.saveInitData
import droom.daro.mediation.sdk.log.SdkLogger
import droom.daro.mediation.sdk.mapper.InitResponseMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Server communication for key retrieval via the init API.
 * Manages the background coroutine scope and the init job.
 */
internal class Initializer(
    application: Application,
    private val cache: KeyCache
) {
    @Volatile
    var appContext: Context = application.applicationContext

    private val initApi = InitApi()
    /**
     * SupervisorJob keeps one failed background retry from cancelling the scope, so later retries
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var initJob: Job? = null

    suspend fun fetchInit(request: InitRequest): InitResult {
        val apiResponse = initApi.fetch(request)

        return when (apiResponse) {
            is ApiResponse.Success -> {
                withContext(Dispatchers.IO) {
                    // The cache is written before the result is returned, so anything reading the
                    // cache after this call completes sees the new data.
                    saveInitData(cache, apiResponse.data)
                }
                InitResult(
                    success = true,
                    errorCode = 200,
                    keys = InitResponseMapper.toKeys(apiResponse.data)
                )
            }
            is ApiResponse.Failure -> {
                val initError = InitApi.toError(apiResponse)

                // Cache가 있으면 즉시 반환 + 백그라운드 재시도
                if (cache.hasData && initError !is BlockingRetryError) {
                    SdkLogger.log("DARO SDK", "Init API failed but cache available. Starting background retry.")
                    scope.launch {
                        retryInitInBackground(request, initError)
                    }
                    // The caller gets the failure immediately and keeps using the existing cached
                    // data while the retry runs.
                    return failureResult(apiResponse)
                }

                // Cache가 없거나 BlockingRetryError면 blocking retry
                val retryResponse = initApi.retry(request, initError, maxRetries = 1, apiResponse)
                when (retryResponse) {
                    is ApiResponse.Success -> {
                        withContext(Dispatchers.IO) {
                            saveInitData(cache, retryResponse.data)
                        }
                        InitResult(
                            success = true,
                            errorCode = 200,
                            keys = InitResponseMapper.toKeys(retryResponse.data)
                        )
                    }
                    is ApiResponse.Failure -> {
                        withContext(Dispatchers.IO) {
                            // Reached only when there was no cache or the error was blocking, and
                            // the single retry also failed.
                            markInitFailed(cache)
                        }
                        failureResult(retryResponse)
                    }
                }
            }
        }
    }

    suspend fun retryInitInBackground(request: InitRequest, originalError: InitError) {
        // The prior response is passed as null here, unlike the blocking path, and a failed
        // background retry leaves the cache untouched.
        val retryResponse = initApi.retry(request, originalError, maxRetries = 1, null)
        when (retryResponse) {
            is ApiResponse.Success -> {
                withContext(Dispatchers.IO) {
                    saveInitData(cache, retryResponse.data)
                }
                SdkLogger.log("DARO SDK", "Init API background retry succeeded. Updated with latest data.")
            }
            is ApiResponse.Failure -> {}
        }
    }
}
