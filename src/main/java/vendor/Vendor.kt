/*
 * Describes one vendor by id and name, with mutable sets of purpose and feature ids and optional
 * policy and retention data.
 */
package vendor

data class Vendor(
    val id: Int,
    val publisherName: String,
    val publisherPurposes: MutableSet<Int>,
    val publisherLegitimateInterestPurposes: MutableSet<Int>,
    val publisherSpecialPurposes: MutableSet<Int>,
    val publisherFeatures: MutableSet<Int>,
    val publisherSpecialFeatures: MutableSet<Int>,
    val policyUrl: String?,
    val dataRetention: Int?,
)
