/*
 * Converts between the Unity side's strings and the SDK's types. The activity comes from
 * UnityPlayer, a null activity gives a null package name, and a style JSON that Gson reads as
 * null, whether null, "" or "null", gives the default ChoiceStyle.
 */
package com.inmobi.cmp.unityplugin;

import android.app.Activity;

import com.google.gson.Gson;
import com.inmobi.cmp.core.model.GDPRData;
import com.inmobi.cmp.core.model.portalconfig.PrivacyEncodingMode;
import com.inmobi.cmp.model.ChoiceStyle;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

class Utils {
    static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    static String getPackageName(Activity activity) {
        return activity == null ? null : activity.getPackageName();
    }

    static ChoiceStyle mapChoiceStyleResource(String json) {
        ChoiceStyle style = json == null ? null : new Gson().fromJson(json, ChoiceStyle.class);
        return style == null ? new ChoiceStyle() : style;
    }

    /**
     * Builds the JSON field by field, so the special features go under specialFeatureOptins and
     * privacyEncodingMode is written as its value string and left out when null. Gson also omits
     * map entries whose value is null, so a null gppString disappears, and the Consents objects
     * serialize with their integer keys as strings.
     */
    static String getJsonStringFromTCData(GDPRData gdprData) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("tcString", gdprData.getTcString());
        hashMap.put("purpose", gdprData.getPurpose());
        hashMap.put("vendor", gdprData.getVendor());
        hashMap.put("publisher", gdprData.getPublisher());
        hashMap.put("specialFeatureOptins", gdprData.getSpecialFeaturesOptions());
        hashMap.put("isServiceSpecific", gdprData.isServiceSpecific());
        hashMap.put("useNonStandardStacks", gdprData.getUseNonStandardStacks());
        hashMap.put("publisherCC", gdprData.getPublisherCC());
        hashMap.put("purposeOneTreatment", gdprData.getPurposeOneTreatment());
        hashMap.put("cmpId", gdprData.getCmpId());
        hashMap.put("cmpVersion", gdprData.getCmpVersion());
        hashMap.put("gdprApplies", gdprData.getGdprApplies());
        hashMap.put("tcfPolicyVersion", gdprData.getTcfPolicyVersion());
        hashMap.put("gppString", gdprData.getGppString());
        PrivacyEncodingMode privacyEncodingMode = gdprData.getPrivacyEncodingMode();
        if (privacyEncodingMode != null) {
            hashMap.put("privacyEncodingMode", privacyEncodingMode.getValue());
        }
        return new Gson().toJson(hashMap);
    }
}
