/*
 * Defines the error value handed to the app; MediationErrors.create only calls the constructor.
 */
package droom.daro.mediation.sdk.model

import droom.daro.core.model.DaroErrorCode

/**
 * An error of a mediation request, reported to the app.
 */
data class MediationError(
    val message: String,
    val errorCode: DaroErrorCode,
)

internal object MediationErrors {
    fun create(message: String, errorCode: DaroErrorCode): MediationError =
        MediationError(message, errorCode)
}
