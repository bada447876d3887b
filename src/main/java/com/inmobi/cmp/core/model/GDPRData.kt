/*
 * Holds one GDPR answer: the encoded TC string, the same choices as id-to-answer maps, and fixed
 * header values. Gson writes it to shared preferences, and getGDPRData reads it back; ACData
 * carries the AC string.
 */
package com.inmobi.cmp.core.model

import com.inmobi.cmp.core.model.portalconfig.PrivacyEncodingMode

// Consents and legitimate interests, each a map of id to the user's answer.
data class Consents(val consents: Map<Int, Boolean>, val legitimateInterests: Map<Int, Boolean>)

data class GDPRData(
    val tcString: String,
    val purpose: Consents,
    val vendor: Consents,
    val publisher: Consents,
    val specialFeaturesOptions: Map<Int, Boolean>,
    val isServiceSpecific: Boolean,
    val useNonStandardStacks: Boolean,
    val publisherCC: String,
    val purposeOneTreatment: Boolean,
    val cmpId: Int,
    val cmpVersion: Int,
    val gdprApplies: Boolean,
    val tcfPolicyVersion: Int,
    val gppString: String?,
    val privacyEncodingMode: PrivacyEncodingMode?,
)

data class ACData(val acString: String)
