package droom.daro.mediation.sdk.resolve

/**
 * Resolved identity pair for logging.
 */
data class AdUnitLogIdentity(
    val adUnitId: String?,
    val sdkKey: String?
)
