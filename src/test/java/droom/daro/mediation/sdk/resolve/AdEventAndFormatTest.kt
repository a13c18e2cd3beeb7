/*
 * Checks two things. First, that an AdEventDto writes its payload as the payload class's own plain
 * object, with no type key. Second, that validateFormat rejects only a known format that differs
 * from the requested one.
 */
package droom.daro.mediation.sdk.resolve

import droom.daro.core.adunit.DaroAdUnit.Format
import droom.daro.core.data.network.model.AdEventDto
import droom.daro.core.data.network.model.EventPayloadDto
import droom.daro.core.model.DaroErrorCode
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdEventAndFormatTest {
    @Test
    fun encodesThePayloadFlatWithoutATypeField() {
        // The click has no session id, and the expected JSON has no sessionId key; the second
        // event carries one as its last field.
        val click = AdEventDto(1, "e1", "ad_click", EventPayloadDto.ClickEvent("u1", "banner", "net", "daro"))
        assertEquals(
            """{"createdAt":1,"eventId":"e1","eventType":"ad_click","payload":""" +
                """{"adUnitId":"u1","adFormat":"banner","adNetwork":"net","mediationPlatform":"daro"}}""",
            Json.encodeToString(click),
        )
        // Only eventName and the two named arguments appear in the expected payload, so fields
        // left at their defaults are not written.
        val log = EventPayloadDto.ClientLogEvent("boot", message = "ok", mediationPlatform = "daro")
        assertEquals(
            """{"createdAt":2,"eventId":"e2","eventType":"client_log","payload":""" +
                """{"eventName":"boot","message":"ok","mediationPlatform":"daro"},"sessionId":"s1"}""",
            Json.encodeToString(AdEventDto(2, "e2", "client_log", log, "s1")),
        )
    }

    @Test
    fun onlyAKnownServerFormatThatDiffersIsRejected() {
        assertNull(validateFormat(Format.BANNER, "banner"))
        assertEquals(
            DaroErrorCode.INVALID_AD_UNIT_IDENTIFIER,
            validateFormat(Format.APP_OPEN, "interstitial")?.errorCode,
        )
        // video matches no Format logName, and null means the server gave no format; neither case
        // is rejected.
        assertNull(validateFormat(Format.BANNER, "video"))
        assertNull(validateFormat(Format.BANNER, null))
    }
}
