/*
 * Event payloads for ChoiceCmpCallback. In DisplayInfo, displayMessage carries the screen title
 * and gbcShown marks the basic-consent screen; ACTION_BUTTON_1 is accept, ACTION_BUTTON_2 reject.
 */
package com.inmobi.cmp.model

data class PingReturn(val cmpLoaded: Boolean, val gdprApplies: Boolean)

data class ChoiceError(val message: String)

enum class ActionButton { ACTION_BUTTON_1, ACTION_BUTTON_2 }

enum class DisplayStatus { VISIBLE, HIDDEN }

enum class Regulations { GDPR, CCPA, MSPA, NA }

data class DisplayInfo(
    val displayStatus: DisplayStatus,
    val displayMessage: String,
    val regulationShown: Regulations,
    val gbcShown: Boolean,
)

data class NonIABData(val gdprApplies: Boolean, val nonIabVendorsAccepted: Boolean)

// Colours are "#RRGGBB" strings; null keeps the platform's look.
data class ChoiceStyle(val backgroundColor: String? = null, val textColor: String? = null)
