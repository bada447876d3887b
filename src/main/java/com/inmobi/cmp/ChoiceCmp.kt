/*
 * Runs the consent flow. startChoice reads the publisher config, the vendor list, the optional ATP
 * id list and the user's region from the portal on a worker thread, then applies them on the main
 * thread, reports the load and may open the GDPR screen. ChoiceCmpActivity shows each Screen as a
 * dialog and calls back into message, status and answer, and each answer is encoded into its
 * privacy string and handed to the stored ChoiceCmpCallback. The GDPR answer is also kept in
 * shared preferences, where it stops the automatic screen on later loads and is what getGDPRData
 * returns. Until startChoice has stored a callback, answers reach no one.
 */
package com.inmobi.cmp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.consent.CoreConfig
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.iab.gpp.encoder.GppModel
import com.iab.gpp.encoder.field.UsNatV1Field.*
import com.iab.gpp.encoder.section.UsNatV1
import com.iabtcf.encoder.TCStringEncoder
import com.inmobi.cmp.core.model.ACData
import com.inmobi.cmp.core.model.Consents
import com.inmobi.cmp.core.model.GDPRData
import com.inmobi.cmp.core.model.gbc.GBCConsentValue
import com.inmobi.cmp.core.model.gbc.GoogleBasicConsents
import com.inmobi.cmp.core.model.mspa.USRegulationData
import com.inmobi.cmp.core.model.portalconfig.PrivacyEncodingMode
import com.inmobi.cmp.model.*
import java.io.IOException
import java.net.URL
import java.time.Instant

object ChoiceCmp {
    private const val SDK_VERSION = "1.0.0"
    // The CMP id written into every TC string.
    private const val CMP_ID = 2
    // The setting that points the SDK at the CMP's portal: a base URL.
    private const val PORTAL_URL = "cmp.portal.url"
    /**
     * Shared-preferences file and keys: the last region seen, and the GDPR answer as Gson JSON of
     * GDPRData.
     */
    private const val PREFS = "choice_cmp"
    private const val KEY_REGION = "region"
    private const val KEY_GDPR_DATA = "gdpr_data"

    /**
     * title is reported as the DisplayInfo message, regulation says which law the UI serves, and
     * positive and negative are the two button labels; the constant's name travels to
     * ChoiceCmpActivity as an intent extra and is turned back with valueOf.
     */
    internal enum class Screen(val title: String, val regulation: Regulations, val positive: String, val negative: String) {
        GDPR("GDPR consent", Regulations.GDPR, "Accept", "Reject"),
        CCPA("CCPA opt-out", Regulations.CCPA, "Opt out", "Allow"),
        US("US regulations opt-out", Regulations.MSPA, "Opt out", "Allow"),
        GBC("Google basic consent", Regulations.NA, "Grant", "Deny"),
    }

    /**
     * application and callback are set as soon as startChoice runs, the rest on the main thread
     * once the portal load succeeds; until then vendorIds and atpIds are empty and config is a
     * default CoreConfig.
     */
    private var application: Application? = null
    private var callback: ChoiceCmpCallback? = null
    internal var style = ChoiceStyle()
    private var config = CoreConfig()
    private var vendorListVersion = 0
    private var vendorIds = emptyList<Int>()
    private var atpIds = emptyList<Int>()
    // True when the user is logged in or subscribed: startChoice then opens no screen.
    private var subscribed: Boolean? = null

    @JvmStatic
    fun startChoice(app: Application, packageId: String, pCode: String, callback: ChoiceCmpCallback, style: ChoiceStyle) {
        // These are stored before the load starts, so a second call replaces the callback at once,
        // while an earlier load still in flight passes its own captured callback to loaded.
        application = app
        this.callback = callback
        this.style = style
        val main = Handler(Looper.getMainLooper())
        // The portal reads run off the main thread, and their results are applied in a single
        // main.post, so the fields change together on the thread that reads them.
        Thread {
            try {
                val config = read("$pCode/$packageId.json") { Gson().fromJson(it, CoreConfig::class.java) }
                val gvl = read("vendor-list.json") { JsonParser.parseString(it).asJsonObject }
                val version = gvl["vendorListVersion"].asInt
                // Vendor ids are the keys of the vendors object, so {"8":{..},"21":{..}} gives [8,
                // 21]; a non-numeric key throws and ends in onCmpError.
                val vendors = gvl.getAsJsonObject("vendors").keySet().map(String::toInt)
                // The ATP list is fetched only when the config enables it, and the AC string is
                // sent only then, so an empty list stands in otherwise.
                val atp = if (!config.googleEnabled) emptyList() else
                    read("google-atp.json") { Gson().fromJson(it, Array<Int>::class.java).toList() }
                val region = read("geoip") { it.trim() }
                main.post {
                    this.config = config
                    vendorListVersion = version
                    vendorIds = vendors
                    atpIds = atp
                    loaded(app, callback, region)
                }
            } catch (e: Exception) {
                // A failure in any of the reads or the parsing above reaches the callback only as
                // onCmpError: no load event follows and no screen opens.
                main.post { callback.onCmpError(ChoiceError(e.message ?: e.toString())) }
            }
        }.start()
    }

    /**
     * Every path is resolved under the cmp.portal.url property with trailing slashes removed, so
     * "file:/tmp/portal/" and "geoip" give "file:/tmp/portal/geoip". Any fetch or parse exception
     * is rethrown as an IOException that names the path, which is why an unknown pCode's error
     * text contains "p-unknown/<package>.json".
     */
    private fun <T> read(path: String, parse: (String) -> T): T = try {
        parse(URL("${System.getProperty(PORTAL_URL)?.trimEnd('/')}/$path").readText())
    } catch (e: Exception) {
        throw IOException("Could not load $path from the portal: ${e.message}", e)
    }

    /**
     * The first load only records the region; a later load whose geoip text differs from the
     * stored one reports onUserMovedToOtherState before the new region replaces it. onCmpLoaded
     * always comes before the screen starts, and the GDPR screen opens by itself only when GDPR
     * applies, no answer is stored and the subscription status is null or false.
     */
    private fun loaded(app: Application, callback: ChoiceCmpCallback, region: String) {
        val prefs = prefs(app)
        val stored = prefs.getString(KEY_REGION, null)
        if (stored != null && stored != region) callback.onUserMovedToOtherState()
        prefs.edit().putString(KEY_REGION, region).apply()
        val gdprApplies = "GDPR" in config.privacyMode
        callback.onCmpLoaded(PingReturn(cmpLoaded = true, gdprApplies = gdprApplies))
        if (gdprApplies && !prefs.contains(KEY_GDPR_DATA) && subscribed != true) {
            // The activity is started from the Application context, which Android allows only with
            // FLAG_ACTIVITY_NEW_TASK.
            show(app, Screen.GDPR, Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun show(context: Context, screen: Screen, flags: Int = 0) {
        context.startActivity(Intent(context, ChoiceCmpActivity::class.java).putExtra(ChoiceCmpActivity.SCREEN, screen.name).addFlags(flags))
    }

    @JvmStatic
    fun showCCPAScreen(activity: Activity) = show(activity, Screen.CCPA)

    @JvmStatic
    fun showUSRegulationScreen(activity: Activity) = show(activity, Screen.US)

    @JvmStatic
    fun showGBCScreen(activity: Activity) = show(activity, Screen.GBC)

    // Opens the GDPR screen even when an answer is stored, so that it can be changed.
    @JvmStatic
    fun forceDisplayUI(activity: Activity) = show(activity, Screen.GDPR)

    @JvmStatic
    fun setUserSubscriptionStatus(status: Boolean?) {
        subscribed = status
    }

    @JvmStatic
    fun getGDPRData(context: Context?): GDPRData? =
        (context ?: application)?.let { prefs(it).getString(KEY_GDPR_DATA, null) }?.let { Gson().fromJson(it, GDPRData::class.java) }

    @JvmStatic
    fun getSDKVersion() = SDK_VERSION

    internal fun message(screen: Screen) = when (screen) {
        // Counts the config's purpose ids and the loaded vendor ids, so before a load completes
        // the vendor count reads 0.
        Screen.GDPR -> "${config.publisherName} asks for your consent to ${config.vendorPurposeIds.size} purposes " +
            "for ${vendorIds.size} vendors."
        Screen.CCPA -> "Do not sell or share my personal information"
        Screen.US -> "Opt out of the sale and sharing of your personal data and of targeted advertising"
        Screen.GBC -> "Google's basic consents: ad storage, ad user data, ad personalisation and analytics storage"
    }

    internal fun status(screen: Screen, status: DisplayStatus) {
        // The title, not the dialog's body text, goes out as the display message, and gbcShown is
        // true for the basic-consent screen alone.
        callback?.onCMPUIStatusChanged(DisplayInfo(status, screen.title, screen.regulation, screen == Screen.GBC))
    }

    // positive: the first button (Accept, Opt out, Grant).
    internal fun answer(context: Context, screen: Screen, positive: Boolean) {
        when (screen) {
            Screen.GDPR -> answerGdpr(context, positive)
            // A US privacy string: version 1, notice given Y, Y for opt out or N, then the
            // config's LSPA flag or "-" when it is empty; with an LSPA flag of "N", an opt out
            // gives "1YYN".
            Screen.CCPA -> callback?.onCCPAConsentGiven("1Y" + (if (positive) "Y" else "N") + config.uspLspact.ifEmpty { "-" })
            Screen.US -> callback?.onReceiveUSRegulationsConsent(usRegulationData(positive))
            Screen.GBC -> {
                val value = if (positive) GBCConsentValue.GRANTED else GBCConsentValue.DENIED
                // One tap sets all four consent types to the same value.
                callback?.onGoogleBasicConsentChange(GoogleBasicConsents(value, value, value, value))
            }
        }
    }

    /**
     * The button event goes first, then the TC string is built, the GDPRData stored and the
     * consent events sent. A rejection still encodes and stores a string, only with no purposes,
     * vendors or publisher purposes set, and either answer keeps the screen from opening by itself
     * on later loads.
     */
    private fun answerGdpr(context: Context, accepted: Boolean) {
        callback?.onActionButtonClicked(if (accepted) ActionButton.ACTION_BUTTON_1 else ActionButton.ACTION_BUTTON_2)
        val publisher = config.toSettings()
        val now = Instant.now()
        // A cmpVersion of "3" gives 3; a missing or non-numeric one gives 1.
        val cmpVersion = config.cmpVersion?.toIntOrNull() ?: 1
        // A config gvlVersion of 3 or more pairs with TCF policy version 4; anything lower, such
        // as 2, gives 2.
        val tcfPolicyVersion = if (config.gvlVersion >= 3) 4 else 2
        val publisherCC = config.publisherCountryCode.ifEmpty { "AA" }
        // An empty language falls back to "EN", and the result is upper-cased, so "fr" is written
        // as "FR".
        val tc = TCStringEncoder.newBuilder().version(2).created(now).lastUpdated(now).cmpId(CMP_ID).cmpVersion(cmpVersion)
            .consentScreen(1).consentLanguage(config.lang_.ifEmpty { "EN" }.uppercase()).vendorListVersion(vendorListVersion)
            .tcfPolicyVersion(tcfPolicyVersion).isServiceSpecific(true).publisherCC(publisherCC)
        if (accepted) {
            config.vendorPurposeIds.forEach { tc.addPurposesConsent(it) }
            config.vendorPurposeLegitimateInterestIds.forEach { tc.addPurposesLITransparency(it) }
            config.vendorSpecialFeaturesIds.forEach { tc.addSpecialFeatureOptIns(it) }
            // Every listed vendor gets both consent and legitimate interest.
            vendorIds.forEach { tc.addVendorConsent(it).addVendorLegitimateInterest(it) }
            publisher?.publisherPurposes?.forEach { tc.addPubPurposesConsent(it) }
            publisher?.publisherLegitimateInterestPurposes?.forEach { tc.addPubPurposesLITransparency(it) }
        }
        val tcString = tc.encode()
        // Matched by name: "GPP" and "TCF" select their constants, any other or missing value
        // gives null, and only GPP also wraps the TC string as the tcfeuv2 section of a GPP
        // string.
        val mode = PrivacyEncodingMode.entries.find { it.name == config.gdprEncodingMode }
        val gppString = if (mode != PrivacyEncodingMode.GPP) null else
            GppModel().apply { decodeSection("tcfeuv2", tcString) }.encode()
        // Maps each id to the single answer, so accepting [1, 3] gives {1=true, 3=true}; a null
        // collection gives an empty map.
        fun answers(ids: Collection<Int>?) = ids.orEmpty().associateWith { accepted }
        val data = GDPRData(
            tcString,
            Consents(answers(config.vendorPurposeIds), answers(config.vendorPurposeLegitimateInterestIds)),
            Consents(answers(vendorIds), answers(vendorIds)),
            Consents(answers(publisher?.publisherPurposes), answers(publisher?.publisherLegitimateInterestPurposes)),
            answers(config.vendorSpecialFeaturesIds),
            isServiceSpecific = true, useNonStandardStacks = false, publisherCC = publisherCC, purposeOneTreatment = false,
            cmpId = CMP_ID, cmpVersion = cmpVersion, gdprApplies = true, tcfPolicyVersion = tcfPolicyVersion,
            gppString = gppString, privacyEncodingMode = mode,
        )
        // Stored before the callbacks run, so a callback that calls getGDPRData already sees this
        // answer.
        prefs(context).edit().putString(KEY_GDPR_DATA, Gson().toJson(data)).apply()
        callback?.onIABVendorConsentGiven(data)
        callback?.onNonIABVendorConsentGiven(NonIABData(gdprApplies = true, nonIabVendorsAccepted = accepted))
        if (config.googleEnabled) {
            // "1~" followed by the ATP ids joined with dots, so [89, 2316, 2585] gives
            // "1~89.2316.2585" and a rejection sends just "1~".
            callback?.onGoogleVendorConsentGiven(ACData("1~" + (if (accepted) atpIds else emptyList()).joinToString(".")))
        }
    }

    // The US National section of the GPP; the fields left out keep the encoder's 0.
    private fun usRegulationData(optOut: Boolean): USRegulationData {
        // 1 means opted out and 2 not; the four notices are set to 1, and the covered-transaction
        // flag follows the config the same way, 1 for true and 2 for false.
        val choice = if (optOut) 1 else 2
        val gpp = GppModel()
        mapOf(
            SHARING_NOTICE to 1, SALE_OPT_OUT_NOTICE to 1, SHARING_OPT_OUT_NOTICE to 1, TARGETED_ADVERTISING_OPT_OUT_NOTICE to 1,
            SALE_OPT_OUT to choice, SHARING_OPT_OUT to choice, TARGETED_ADVERTISING_OPT_OUT to choice,
            MSPA_COVERED_TRANSACTION to (if (config.isCoveredTransaction) 1 else 2),
            MSPA_OPT_OUT_OPTION_MODE to 1, MSPA_SERVICE_PROVIDER_MODE to 2,
        ).forEach { (field, value) -> gpp.setFieldValue(UsNatV1.NAME, field, value) }
        val gppString = gpp.encode()
        // Read back from the model after encoding, so the returned fields match what the GPP
        // string carries.
        return with(gpp.usNatV1Section) {
            USRegulationData(
                version, sharingNotice, saleOptOutNotice, sharingOptOutNotice, targetedAdvertisingOptOutNotice,
                sensitiveDataProcessingOptOutNotice, sensitiveDataLimitUseNotice, saleOptOut, sharingOptOut,
                targetedAdvertisingOptOut, sensitiveDataProcessing, knownChildSensitiveDataConsents, personalDataConsents,
                mspaCoveredTransaction, mspaOptOutOptionMode, mspaServiceProviderMode, gppString,
            )
        }
    }
}
