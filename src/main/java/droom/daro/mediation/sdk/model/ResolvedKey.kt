package droom.daro.mediation.sdk.model

/**
 * A key value decrypted from the init API's data, ready for the ad network.
 */
data class ResolvedKey(val value: String)
