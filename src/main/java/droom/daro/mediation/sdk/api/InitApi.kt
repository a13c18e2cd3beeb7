/*
 * Posts an InitRequest as JSON to the init endpoint through Retrofit, with Sandwich's call adapter
 * wrapping every outcome in an ApiResponse instead of throwing. fetch makes one call, retry
 * repeats fetch after a known failure, and toError reduces a failure to an InitError code for
 * callers.
 */
package droom.daro.mediation.sdk.api

import com.skydoves.sandwich.ApiResponse
import com.skydoves.sandwich.adapters.ApiResponseCallAdapterFactory
import droom.daro.core.data.network.model.InitResponseDto
import droom.daro.mediation.sdk.log.SdkLogger
import droom.daro.mediation.sdk.resolve.BlockingRetryError
import droom.daro.mediation.sdk.resolve.InitError
import droom.daro.mediation.sdk.resolve.InitRequest
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import java.io.IOException

/**
 * The init API. Its base URL is the system property daro.init.url; unset, every call fails.
 */
internal class InitApi {
    private interface Service {
        @POST("init")
        suspend fun init(@Body request: InitRequest): ApiResponse<InitResponseDto>
    }

    /**
     * by lazy caches its result, null included, so daro.init.url is read only once, at this
     * instance's first fetch; setting the property later does not help this instance.
     */
    private val service: Service? by lazy {
        System.getProperty("daro.init.url")?.let { url ->
            Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
                .addCallAdapterFactory(ApiResponseCallAdapterFactory.create())
                .build()
                .create(Service::class.java)
        }
    }

    suspend fun fetch(request: InitRequest): ApiResponse<InitResponseDto> =
        service?.init(request) ?: ApiResponse.Failure.Exception(IOException("daro.init.url is not set"))

    /** Up to maxRetries more fetches: the first success, or the last failure. */
    suspend fun retry(
        request: InitRequest,
        error: InitError,
        maxRetries: Int,
        failResponse: ApiResponse.Failure<InitResponseDto>?,
    ): ApiResponse<InitResponseDto> {
        // With maxRetries of 0 the range 1..0 is empty and failResponse comes back unchanged; if
        // that is null as well, requireNotNull throws IllegalArgumentException.
        var last: ApiResponse<InitResponseDto>? = failResponse
        for (attempt in 1..maxRetries) {
            // error feeds only this log line, for example "Init API retry 1/2 after error 500".
            SdkLogger.log("DARO SDK", "Init API retry $attempt/$maxRetries after error ${error.code}")
            last = fetch(request)
            if (last is ApiResponse.Success) break
        }
        return requireNotNull(last) { "No retry was made and no failure was given" }
    }

    companion object {
        /** The cached keys are stale and must be reprovisioned. */
        internal const val REPROVISION_REQUIRED = 409

        /**
         * A 409 becomes BlockingRetryError, whose code is also 409, and any other status keeps its
         * own code. An exception gives -1, and this includes fetch's failure for an unset URL.
         */
        fun toError(failure: ApiResponse.Failure<InitResponseDto>): InitError = when (failure) {
            is ApiResponse.Failure.Error -> failure.response.code().let {
                if (it == REPROVISION_REQUIRED) BlockingRetryError() else InitError(it)
            }
            is ApiResponse.Failure.Exception -> InitError(-1)
        }
    }
}
