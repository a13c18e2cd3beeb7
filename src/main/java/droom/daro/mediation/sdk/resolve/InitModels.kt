/*
 * Carries the init call's request and outcome types. failureResult turns a failed response into an
 * InitResult through InitApi.toError: a 500 gives InitResult(false, 500, []), a 409 gives code
 * 409, and a failure without an HTTP answer gives -1. InitError is open, and BlockingRetryError
 * subclasses it, so the 409 case can be told apart by type as well as by code.
 */
package droom.daro.mediation.sdk.resolve

import androidx.annotation.Keep
import com.skydoves.sandwich.ApiResponse
import droom.daro.core.data.network.model.InitResponseDto
import droom.daro.mediation.sdk.api.InitApi
import kotlinx.serialization.Serializable

/**
 * The init API's request body: the app that asks for its keys.
 */
@Keep
@Serializable
internal data class InitRequest(
    val appKey: String,
    val packageName: String,
)

/**
 * What an init call came to: errorCode is 200 on success, else the failure's InitError code.
 */
internal data class InitResult(
    val success: Boolean,
    val errorCode: Int,
    val keys: List<String>,
)

internal fun failureResult(failure: ApiResponse.Failure<InitResponseDto>): InitResult =
    InitResult(success = false, errorCode = InitApi.toError(failure).code, keys = emptyList())

/**
 * Why an init call failed: an HTTP status, or -1 when no answer came.
 */
internal open class InitError(val code: Int)

/**
 * The cached keys are stale, so the retry must block instead of serving them.
 */
internal class BlockingRetryError : InitError(InitApi.REPROVISION_REQUIRED)
