/*
 * Receives every event ChoiceCmp raises, each on the main thread. A GDPR answer fires
 * onActionButtonClicked, onIABVendorConsentGiven, onNonIABVendorConsentGiven and, when the config
 * enables it, onGoogleVendorConsentGiven, in that order; each other screen's answer fires one
 * method.
 */
package com.inmobi.cmp

import com.inmobi.cmp.core.model.ACData
import com.inmobi.cmp.core.model.GDPRData
import com.inmobi.cmp.core.model.gbc.GoogleBasicConsents
import com.inmobi.cmp.core.model.mspa.USRegulationData
import com.inmobi.cmp.model.ActionButton
import com.inmobi.cmp.model.ChoiceError
import com.inmobi.cmp.model.DisplayInfo
import com.inmobi.cmp.model.NonIABData
import com.inmobi.cmp.model.PingReturn

interface ChoiceCmpCallback {
    fun onCmpLoaded(pingReturn: PingReturn)
    fun onIABVendorConsentGiven(tcData: GDPRData)
    fun onNonIABVendorConsentGiven(nonIABData: NonIABData)
    fun onCmpError(choiceError: ChoiceError)
    fun onGoogleVendorConsentGiven(acData: ACData)
    fun onCCPAConsentGiven(ccpaConsent: String)
    fun onGoogleBasicConsentChange(googleBasicConsents: GoogleBasicConsents)
    fun onReceiveUSRegulationsConsent(usRegulationData: USRegulationData)
    fun onUserMovedToOtherState()
    fun onCMPUIStatusChanged(displayInfo: DisplayInfo)
    fun onActionButtonClicked(actionButton: ActionButton)
}
