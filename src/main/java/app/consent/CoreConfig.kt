/*
 * Holds the consent settings for one site as a data class, with a default for every field, so a
 * config built from partial data still has empty strings and lists, false flags, a null
 * totalVendors and a gvlVersion of 2. Nested Features, GbcConfig, ConsentOrPay and TranslationUrls
 * values default to freshly built instances. toSettings is the only logic: it turns the publisher
 * fields into a Vendor that can sit alongside real vendors.
 */
package app.consent

import vendor.Vendor

/**
 * Only publisherLogo is a var, so it is the one field that can change after construction, and that
 * change affects equals and hashCode. In toSettings, an empty publisherName yields null even when
 * purpose lists are set, and the restriction id lists never count toward the check or get copied.
 * For example, a name with only publisherFeaturesIds [1, 1, 2] gives a Vendor with
 * publisherFeatures {1, 2}, all other publisher sets empty, and a null policyUrl and
 * dataRetention.
 */
internal data class CoreConfig(
    val inmobiAccountId: String = "",
    val privacyMode: List<String> = emptyList(),
    val uspJurisdiction: List<String> = emptyList(),
    val uspLspact: String = "",
    val hashCode: String = "",
    val publisherCountryCode: String = "",
    val publisherName: String = "",
    val vendorPurposeIds: List<Int> = emptyList(),
    val vendorFeaturesIds: List<Int> = emptyList(),
    val vendorPurposeLegitimateInterestIds: List<Int> = emptyList(),
    val vendorSpecialFeaturesIds: List<Int> = emptyList(),
    val vendorSpecialPurposesIds: List<Int> = emptyList(),
    val googleEnabled: Boolean = false,
    val consentScope: String = "",
    val lang_: String = "",
    val displayUi: String = "",
    val initScreenRejectButtonShowing: Boolean = true,
    var publisherLogo: String = "",
    val publisherPurposeIds: List<Int> = emptyList(),
    val publisherPurposeLegitimateInterestIds: List<Int> = emptyList(),
    val publisherSpecialPurposesIds: List<Int> = emptyList(),
    val publisherFeaturesIds: List<Int> = emptyList(),
    val publisherSpecialFeaturesIds: List<Int> = emptyList(),
    val publisherConsentRestrictionIds: List<Int> = emptyList(),
    val publisherLIRestrictionIds: List<Int> = emptyList(),
    val stacks: List<Int> = emptyList(),
    val vendorListUpdateFreq: Int = 0,
    val thirdPartyStorageType: String = "",
    val suppressCcpaLinks: Boolean = false,
    val uspDeleteDataLink: String = "",
    val uspAccessDataLink: String = "",
    val uspPrivacyPolicyLink: String = "",
    val gvlVersion: Int = 2,
    val totalVendors: Int? = null,
    val gdprEncodingMode: String? = "",
    val mspaJurisdiction: String? = "",
    val isCoveredTransaction: Boolean = false,
    val mspaSignalMode: String? = "",
    val ccpaViaUsp: Boolean = false,
    val mspaOptOutPurposeIds: List<Int> = emptyList(),
    val mspaSensitiveDataPurposeIds: List<Int> = emptyList(),
    val cmpVersion: String? = "",
    val consentLocations: List<String> = emptyList(),
    val mspaAutoPopUp: Boolean = false,
    val gdprEnabledInUS: Boolean = false,
    val siteUuid: String? = "",
    val themeUuid: String? = "",
    val features: Features = Features(),
    val gbcConfig: GbcConfig = GbcConfig(),
    val consentOrPay: ConsentOrPay = ConsentOrPay(),
    val translationUrls: TranslationUrls = TranslationUrls(),
) {
    // Builds a vendor-style entry (id -1) for the publisher when it declares any purposes or features.
    fun toSettings(): Vendor? =
        if (publisherName.isNotEmpty() && (publisherPurposeIds.isNotEmpty() || publisherPurposeLegitimateInterestIds.isNotEmpty()
                || publisherFeaturesIds.isNotEmpty() || publisherSpecialFeaturesIds.isNotEmpty()
                || publisherSpecialPurposesIds.isNotEmpty())
        ) Vendor(
            id = -1,
            publisherName = publisherName,
            publisherPurposes = publisherPurposeIds.toMutableSet(),
            publisherLegitimateInterestPurposes = publisherPurposeLegitimateInterestIds.toMutableSet(),
            publisherSpecialPurposes = publisherSpecialPurposesIds.toMutableSet(),
            publisherFeatures = publisherFeaturesIds.toMutableSet(),
            publisherSpecialFeatures = publisherSpecialFeaturesIds.toMutableSet(),
            policyUrl = null,
            dataRetention = null,
        )
        else null
}
