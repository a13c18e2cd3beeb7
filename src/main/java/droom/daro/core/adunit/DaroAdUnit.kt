/*
 * Lists the five ad formats; each logName is the snake_case string for its format, for example
 * APP_OPEN as app_open.
 */
package droom.daro.core.adunit

/**
 * An ad unit of the SDK; its Format is the kind of ad it serves, named in logs and by the server
 * by logName.
 */
interface DaroAdUnit {
    enum class Format(val logName: String) {
        BANNER("banner"),
        INTERSTITIAL("interstitial"),
        REWARDED("rewarded"),
        NATIVE("native"),
        APP_OPEN("app_open"),
    }
}
