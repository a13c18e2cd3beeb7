/*
 * Compares a requested ad format with the format whose log name matches the server's, and returns
 * a MediationError on mismatch. It returns null when the two agree or when the server name matches
 * no known format.
 */
package droom.daro.mediation.sdk.resolve

import droom.daro.core.adunit.DaroAdUnit
import droom.daro.core.model.DaroErrorCode
import droom.daro.mediation.sdk.log.SdkLogger
import droom.daro.mediation.sdk.model.MediationError
import droom.daro.mediation.sdk.model.MediationErrors

/**
 * Validates that the requested ad format matches the server-returned format.
 */
internal fun validateFormat(requested: DaroAdUnit.Format, serverLogName: String?): MediationError? {
    // A null or unrecognised server name finds no entry, so validation is skipped rather than
    // failed.
    val server = DaroAdUnit.Format.entries.firstOrNull { it.logName == serverLogName }
    if (server == null) {
        SdkLogger.log("Ad unit type unavailable; skipping type validation")
        return null
    }

    if (server != requested) {
        return MediationErrors.create(
            "Ad unit type mismatch: requested=${requested.logName}, server=$serverLogName",
            errorCode = DaroErrorCode.INVALID_AD_UNIT_IDENTIFIER,
        )
    }

    return null
}
