/*
 * Four basic consent types, each granted or denied; value holds the lower-case word.
 */
package com.inmobi.cmp.core.model.gbc

enum class GBCConsentValue(val value: String) { GRANTED("granted"), DENIED("denied") }

data class GoogleBasicConsents(
    val adStorage: GBCConsentValue,
    val adUserData: GBCConsentValue,
    val adPersonalization: GBCConsentValue,
    val analyticsStorage: GBCConsentValue,
)
