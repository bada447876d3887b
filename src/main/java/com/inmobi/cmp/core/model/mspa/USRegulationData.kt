package com.inmobi.cmp.core.model.mspa

// The fields of the US National section of the GPP, and the GPP string that holds it.
data class USRegulationData(
    val version: Int,
    val sharingNotice: Int,
    val saleOptOutNotice: Int,
    val sharingOptOutNotice: Int,
    val targetedAdvertisingOptOutNotice: Int,
    val sensitiveDataProcessingOptOutNotice: Int,
    val sensitiveDataLimitUseNotice: Int,
    val saleOptOut: Int,
    val sharingOptOut: Int,
    val targetedAdvertisingOptOut: Int,
    val sensitiveDataProcessing: List<Int>,
    val knownChildSensitiveDataConsents: List<Int>,
    val personalDataConsents: Int,
    val mspaCoveredTransaction: Int,
    val mspaOptOutOptionMode: Int,
    val mspaServiceProviderMode: Int,
    val gppString: String,
)
