/*
 * Routes every SDK message to Log.d at debug priority, under the tag DARO SDK unless the caller
 * passes its own tag.
 */
package droom.daro.mediation.sdk.log

import android.util.Log

/**
 * The SDK's log, written to android.util.Log.
 */
internal object SdkLogger {
    private const val TAG = "DARO SDK"

    fun log(message: String) = log(TAG, message)

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
