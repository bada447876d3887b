/*
 * Connects a Unity game to the Android ChoiceCmp consent SDK through static methods that Unity
 * calls by name. Each method fetches the Unity activity from Utils and, for SDK calls other than
 * getGDPRData and getSDKVersion, posts the work to that activity's UI thread. startChoice
 * registers one callback whose handlers turn each SDK result into a string, either JSON or a plain
 * value. They pass that string to UnitySendMessage, which routes it to a fixed GameObject under a
 * per-event method name. getGDPRData replies through the same channel rather than by returning a
 * value.
 */
package com.inmobi.cmp.unityplugin;

import android.app.Activity;

import com.google.gson.Gson;
import com.inmobi.cmp.ChoiceCmp;
import com.inmobi.cmp.ChoiceCmpCallback;
import com.inmobi.cmp.core.model.ACData;
import com.inmobi.cmp.core.model.GDPRData;
import com.inmobi.cmp.core.model.gbc.GoogleBasicConsents;
import com.inmobi.cmp.core.model.mspa.USRegulationData;
import com.inmobi.cmp.model.ActionButton;
import com.inmobi.cmp.model.ChoiceError;
import com.inmobi.cmp.model.DisplayInfo;
import com.inmobi.cmp.model.NonIABData;
import com.inmobi.cmp.model.PingReturn;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class InMobiChoiceCmp {
    private static final String TAG = "InMobiChoiceCmp";

    /**
     * Returns silently when the activity or package name is missing, so Unity then gets neither a
     * load event nor an error event. The style JSON is mapped by Utils.mapChoiceStyleResource
     * inside run, on the UI thread, just before the SDK call.
     */
    public static void startChoice(String pCode, String choiceStyleJson) {
        final Activity activity = Utils.getUnityActivity();
        final String packageName = Utils.getPackageName(activity);
        if (activity == null || packageName == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChoiceCmp.startChoice(activity.getApplication(), packageName, pCode, new ChoiceCmpCallback() {
                    @Override
                    public void onCmpLoaded(PingReturn pingReturn) {
                        // The whole PingReturn is serialized by Gson reflection, so its JSON keys
                        // follow the SDK class's field names, unlike the hand-built maps below.
                        UnitySendMessage("EmitCMPDidLoadEvent", new Gson().toJson(pingReturn));
                    }

                    @Override
                    public void onIABVendorConsentGiven(GDPRData tcData) {
                        // Uses the same Utils helper as getGDPRData, so both events carry TC data
                        // in the same JSON shape.
                        UnitySendMessage("EmitCMPDidReceiveIABVendorConsentEvent", Utils.getJsonStringFromTCData(tcData));
                    }

                    @Override
                    public void onNonIABVendorConsentGiven(NonIABData nonIABData) {
                        UnitySendMessage("EmitCMPDidReceiveNonIABVendorConsentEvent", new Gson().toJson(nonIABData));
                    }

                    @Override
                    public void onCmpError(ChoiceError choiceError) {
                        // Only the error message text crosses to Unity, not JSON, so the receiving
                        // method gets a plain string.
                        UnitySendMessage("EmitCMPDidErrorEvent", choiceError.getMessage());
                    }

                    @Override
                    public void onGoogleVendorConsentGiven(ACData acData) {
                        UnitySendMessage("EmitCMPDidReceiveAdditionalConsentEvent", new Gson().toJson(acData));
                    }

                    @Override
                    public void onCCPAConsentGiven(String ccpaConsent) {
                        // The CCPA consent string is forwarded as is, without JSON wrapping.
                        UnitySendMessage("EmitCMPDidReceiveCCPAConsentEvent", ccpaConsent);
                    }

                    @Override
                    public void onGoogleBasicConsentChange(GoogleBasicConsents googleBasicConsents) {
                        UnitySendMessage("EmitCMPDidReceiveGoogleBasicConsentEvent", getJsonStringFromGBC(googleBasicConsents));
                    }

                    @Override
                    public void onReceiveUSRegulationsConsent(USRegulationData usRegulationData) {
                        UnitySendMessage("EmitCMPDidReceiveUSRegulationsConsentEvent", getJsonStringFromUSRegulationData(usRegulationData));
                    }

                    @Override
                    public void onUserMovedToOtherState() {
                        // This event carries no data; the empty string is sent because
                        // UnitySendMessage always needs a string argument.
                        UnitySendMessage("EmitCMPDidUserMovedToOtherState", "");
                    }

                    @Override
                    public void onCMPUIStatusChanged(DisplayInfo displayInfo) {
                        UnitySendMessage("EmitCMPUIStatusChangedEvent", getJsonStringFromDisplayInfo(displayInfo));
                    }

                    @Override
                    public void onActionButtonClicked(ActionButton actionButton) {
                        // The button enum is reduced to the string "1" or "2" before sending.
                        UnitySendMessage("EmitCMPActionButtonTapEvent", getEnumValueForActionButton(actionButton));
                    }

                    // ------- Private Helper methods -------
                    private String getJsonStringFromGBC(GoogleBasicConsents googleBasicConsents) {
                        // Each of the four consent entries is reduced to its getValue() result, so
                        // Unity receives plain values under these fixed key names rather than the
                        // SDK's consent objects.
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("adPersonalization", googleBasicConsents.getAdPersonalization().getValue());
                        hashMap.put("adStorage", googleBasicConsents.getAdStorage().getValue());
                        hashMap.put("adUserData", googleBasicConsents.getAdUserData().getValue());
                        hashMap.put("analyticsStorage", googleBasicConsents.getAnalyticsStorage().getValue());
                        return new Gson().toJson(hashMap);
                    }

                    // Copies seventeen fields into a map under explicit key names; with Gson's
                    // default settings, entries whose value is null are left out of the JSON, so
                    // Unity must treat absent keys as null.
                    private String getJsonStringFromUSRegulationData(USRegulationData usRegulationData) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("gppString", usRegulationData.getGppString());
                        hashMap.put("knownChildSensitiveDataConsents", usRegulationData.getKnownChildSensitiveDataConsents());
                        hashMap.put("mspaCoveredTransaction", usRegulationData.getMspaCoveredTransaction());
                        hashMap.put("mspaOptOutOptionMode", usRegulationData.getMspaOptOutOptionMode());
                        hashMap.put("mspaServiceProviderMode", usRegulationData.getMspaServiceProviderMode());
                        hashMap.put("personalDataConsents", usRegulationData.getPersonalDataConsents());
                        hashMap.put("saleOptOut", usRegulationData.getSaleOptOut());
                        hashMap.put("saleOptOutNotice", usRegulationData.getSaleOptOutNotice());
                        hashMap.put("sensitiveDataLimitUseNotice", usRegulationData.getSensitiveDataLimitUseNotice());
                        hashMap.put("sensitiveDataProcessing", usRegulationData.getSensitiveDataProcessing());
                        hashMap.put("sensitiveDataProcessingOptOutNotice", usRegulationData.getSensitiveDataProcessingOptOutNotice());
                        hashMap.put("sharingNotice", usRegulationData.getSharingNotice());
                        hashMap.put("sharingOptOut", usRegulationData.getSharingOptOut());
                        hashMap.put("sharingOptOutNotice", usRegulationData.getSharingOptOutNotice());
                        hashMap.put("targetedAdvertisingOptOut", usRegulationData.getTargetedAdvertisingOptOut());
                        hashMap.put("targetedAdvertisingOptOutNotice", usRegulationData.getTargetedAdvertisingOptOutNotice());
                        hashMap.put("version", usRegulationData.getVersion());
                        return new Gson().toJson(hashMap);
                    }

                    private String getJsonStringFromDisplayInfo(DisplayInfo displayInfo) {
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("displayStatus", displayInfo.getDisplayStatus());
                        hashMap.put("displayMessage", displayInfo.getDisplayMessage());
                        hashMap.put("regulationShown", displayInfo.getRegulationShown());
                        // The key is isGBCShown even though the getter is getGbcShown; the Unity
                        // side parses by this key.
                        hashMap.put("isGBCShown", displayInfo.getGbcShown());
                        return new Gson().toJson(hashMap);
                    }

                    // Only ACTION_BUTTON_1 yields "1"; every other value, including null, falls
                    // through to "2".
                    private String getEnumValueForActionButton(ActionButton actionButton) {
                        if (actionButton == ActionButton.ACTION_BUTTON_1) {
                            return "1";
                        }
                        return "2";
                    }
                }, Utils.mapChoiceStyleResource(choiceStyleJson));
            }
        });
    }

    /**
     * Passes the current Unity activity to the SDK on the UI thread; the other show-screen methods
     * and forceDisplayUI below follow the same pattern and differ only in the SDK call.
     */
    public static void showCCPAScreen() {
        final Activity activity = Utils.getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChoiceCmp.showCCPAScreen(activity);
            }
        });
    }

    public static void showUSRegulationScreen() {
        final Activity activity = Utils.getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChoiceCmp.showUSRegulationScreen(activity);
            }
        });
    }

    public static void showGoogleBasicConsentScreen() {
        final Activity activity = Utils.getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChoiceCmp.showGBCScreen(activity);
            }
        });
    }

    /**
     * The boxed Boolean is passed through unchanged, so a null from the caller reaches the SDK as
     * null.
     */
    public static void setUserLoginOrSubscriptionStatus(final Boolean status) {
        final Activity activity = Utils.getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChoiceCmp.setUserSubscriptionStatus(status);
            }
        });
    }

    /**
     * Same UI-thread pattern as the screen methods, but asks the SDK to show its UI through
     * forceDisplayUI.
     */
    public static void forceDisplayUI() {
        final Activity activity = Utils.getUnityActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChoiceCmp.forceDisplayUI(activity);
            }
        });
    }

    public static void getGDPRData() {
        // Runs synchronously on the calling thread with a null argument, and delivers its result
        // as a Unity event instead of a return value.
        GDPRData gdprData = ChoiceCmp.getGDPRData(null);
        if (gdprData != null) {
          UnitySendMessage("EmitCMPDidReceiveGDPRDataEvent", Utils.getJsonStringFromTCData(gdprData));
        }else{
          // Sending an empty string when there is no data means every call produces exactly one
          // EmitCMPDidReceiveGDPRDataEvent.
          UnitySendMessage("EmitCMPDidReceiveGDPRDataEvent","");
        }
    }

    public static String getSDKVersion() {
        // Unlike getGDPRData, the version string is returned directly to the caller, with no event
        // and no thread switch.
        return ChoiceCmp.getSDKVersion();
    }

    // ------- Send event back to Unity -------
    private static void UnitySendMessage(String functionName, String data) {
        // Every event goes to the GameObject named ChoiceCMPManager, and functionName picks the
        // method on it. The payload must be a single string, which is why each handler serializes
        // to JSON or sends a plain or empty string.
        UnityPlayer.UnitySendMessage("ChoiceCMPManager", functionName, data);
    }
}
