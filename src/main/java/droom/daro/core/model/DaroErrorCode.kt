/*
 * A single-value enum; callers compare a reported errorCode against it, as the format tests do.
 */
package droom.daro.core.model

/**
 * Error codes that the SDK reports to the app.
 */
enum class DaroErrorCode {
    INVALID_AD_UNIT_IDENTIFIER,
}
