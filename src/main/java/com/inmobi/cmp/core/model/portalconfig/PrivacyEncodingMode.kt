/*
 * Selects TCF or GPP output; value is the constant's name.
 */
package com.inmobi.cmp.core.model.portalconfig

enum class PrivacyEncodingMode {
    TCF, GPP;

    val value: String get() = name
}
