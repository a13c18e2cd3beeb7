/*
 * Extracts an init answer's entry keys in delivered order, keeping duplicates and decrypting
 * nothing.
 */
package droom.daro.mediation.sdk.mapper

import droom.daro.core.data.network.model.InitResponseDto

internal object InitResponseMapper {
    /** The keys that the response delivered. */
    fun toKeys(dto: InitResponseDto): List<String> = dto.entries.map { it.key }
}
