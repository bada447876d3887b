/*
 * Drives the Unity plug-in end to end under Robolectric against a file-based copy of the sample
 * portal, checking the strings collected in UnityPlayer.messages. Each test gets a fresh temporary
 * copy, so it can rewrite geoip or the config without touching the others. Host runs the main
 * looper so that posted load results and dialog clicks are delivered, and Host.tap opens the last
 * started screen and presses a button. The expected ids, versions and AC string are values carried
 * in the sample files.
 */
package com.inmobi.cmp.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iab.gpp.encoder.GppModel;
import com.iabtcf.decoder.TCString;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InMobiChoiceCmpTest {
    /**
     * pCode p-sample plus the package name that Robolectric gives the app,
     * org.robolectric.default.
     */
    private static final String CONFIG = "p-sample/org.robolectric.default.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path portal;

    @Before
    public void setUp() throws Exception {
        // A copy of the sample portal, which a test may change.
        portal = folder.getRoot().toPath();
        // Each file keeps its relative path, with parent folders such as p-sample created first.
        for (String name : new String[]{CONFIG, "vendor-list.json", "google-atp.json", "geoip"}) {
            Files.createDirectories(portal.resolve(name).getParent());
            Files.copy(Paths.get("stubs/portal", name), portal.resolve(name));
        }
        // A folder URI ends in a slash, which ChoiceCmp trims before appending each path.
        System.setProperty("cmp.portal.url", portal.toUri().toString());
        Host.start();
        // Sets the status back to null, so a test starts unsubscribed unless it sets its own.
        InMobiChoiceCmp.setUserLoginOrSubscriptionStatus(null);
    }

    /**
     * Clears earlier messages so that find sees only this load's events; a second start in one
     * test therefore compares its geoip with the region the first load stored.
     */
    private void start() throws Exception {
        UnityPlayer.messages.clear();
        InMobiChoiceCmp.startChoice("p-sample", "");
        Host.await("EmitCMPDidLoadEvent");
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only activities
     * started since the last one was taken.
     */
    private static boolean screenOpened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null;
    }

    private static JsonObject json(String method) {
        return JsonParser.parseString(Host.find(method)).getAsJsonObject();
    }

    private static TCString tcString() {
        return TCString.decode(json("EmitCMPDidReceiveIABVendorConsentEvent").get("tcString").getAsString());
    }

    @Test
    public void startChoiceLoadsTheSample() throws Exception {
        start();
        // On the first load GDPR applies in the sample, no region is stored yet, so there is no
        // move event, and no answer is stored, so the screen opens.
        assertEquals("{\"cmpLoaded\":true,\"gdprApplies\":true}", Host.find("EmitCMPDidLoadEvent"));
        assertNull(Host.find("EmitCMPDidUserMovedToOtherState"));
        assertTrue(screenOpened());
    }

    @Test
    public void unknownPCodeSendsOnlyTheError() throws Exception {
        InMobiChoiceCmp.startChoice("p-unknown", null);
        assertTrue(Host.await("EmitCMPDidErrorEvent").contains("p-unknown/org.robolectric.default.json"));
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void changedGeoipSendsTheMovedEvent() throws Exception {
        start();
        // The region changes to US-CA before the second load, so the stored and the new region
        // differ.
        Files.write(portal.resolve("geoip"), "US-CA".getBytes());
        start();
        assertNotNull(Host.find("EmitCMPDidUserMovedToOtherState"));
    }

    @Test
    public void withNoUnityActivityStartChoiceSendsNothing() throws Exception {
        UnityPlayer.currentActivity = null;
        InMobiChoiceCmp.startChoice("p-sample", null);
        // Gives a load time to finish and posts time to run, so an empty list shows that nothing
        // was sent.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void getGDPRDataWithNothingStoredSendsEmpty() throws Exception {
        start();
        InMobiChoiceCmp.getGDPRData();
        // With no answer stored, the event carries an empty string rather than JSON.
        assertEquals("", Host.find("EmitCMPDidReceiveGDPRDataEvent"));
    }

    @Test
    public void acceptSendsButtonOneAndTheConsents() throws Exception {
        start();
        Host.tap(1);
        assertEquals("1", Host.find("EmitCMPActionButtonTapEvent"));
        TCString tc = tcString();
        // The sample config's purposes, the vendor list's keys and the publisher purposes; 150 is
        // the vendor list's version.
        assertEquals(Set.of(1, 2, 3, 4, 7, 9, 10), tc.getPurposesConsent().toSet());
        assertEquals(Set.of(8, 21, 755), tc.getVendorConsent().toSet());
        assertEquals(Set.of(1, 3), tc.getPubPurposesConsent().toSet());
        assertEquals(150, tc.getVendorListVersion());
        // The ATP ids appear because the sample config enables them.
        assertEquals("{\"acString\":\"1~89.2316.2585\"}", Host.find("EmitCMPDidReceiveAdditionalConsentEvent"));
        // find returns the last status, which is HIDDEN because the dialog is dismissed after the
        // click.
        assertTrue(Host.find("EmitCMPUIStatusChangedEvent").contains("\"HIDDEN\""));
    }

    @Test
    public void rejectSendsButtonTwoAndNoConsents() throws Exception {
        start();
        Host.tap(2);
        assertEquals("2", Host.find("EmitCMPActionButtonTapEvent"));
        TCString tc = tcString();
        // A rejection still yields a decodable TC string, only with every consent set empty.
        assertTrue(tc.getPurposesConsent().isEmpty() && tc.getVendorConsent().isEmpty() && tc.getPubPurposesConsent().isEmpty());
        assertEquals("{\"gdprApplies\":true,\"nonIabVendorsAccepted\":false}", Host.find("EmitCMPDidReceiveNonIABVendorConsentEvent"));
        assertEquals("{\"acString\":\"1~\"}", Host.find("EmitCMPDidReceiveAdditionalConsentEvent"));
    }

    @Test
    public void afterAnAnswerOnlyForceDisplayUIOpensTheScreen() throws Exception {
        start();
        Host.tap(1);
        // tap took the first intent, so a second load that finds the stored answer starts nothing,
        // while forceDisplayUI starts the screen anyway.
        start();
        assertTrue(!screenOpened());
        InMobiChoiceCmp.forceDisplayUI();
        assertTrue(screenOpened());
    }

    @Test
    public void aSubscribedUserSeesNoScreen() throws Exception {
        // Set before start, because the check runs when the load completes.
        InMobiChoiceCmp.setUserLoginOrSubscriptionStatus(true);
        start();
        assertTrue(!screenOpened());
    }

    @Test
    public void getGDPRDataSendsTheStoredAnswer() throws Exception {
        start();
        Host.tap(2);
        InMobiChoiceCmp.getGDPRData();
        // The GDPR data event carries the same JSON as the consent event sent when the answer was
        // given.
        assertEquals(Host.find("EmitCMPDidReceiveIABVendorConsentEvent"), Host.find("EmitCMPDidReceiveGDPRDataEvent"));
    }

    @Test
    public void gppEncodingModeSendsAGppString() throws Exception {
        Path config = portal.resolve(CONFIG);
        // Replacing "TCF" with "GPP" in the config text switches the encoding mode, so the answer
        // also carries a GPP string with the TC string as its tcfeuv2 section.
        Files.write(config, new String(Files.readAllBytes(config)).replace("\"TCF\"", "\"GPP\"").getBytes());
        start();
        Host.tap(1);
        JsonObject data = json("EmitCMPDidReceiveIABVendorConsentEvent");
        assertEquals("GPP", data.get("privacyEncodingMode").getAsString());
        assertTrue(new GppModel(data.get("gppString").getAsString()).hasSection("tcfeuv2"));
    }

    @Test
    public void ccpaOptOutSendsTheUsPrivacyString() throws Exception {
        start();
        InMobiChoiceCmp.showCCPAScreen();
        Host.tap(1);
        // Version 1, notice given, opted out, and the sample's LSPA flag N.
        assertEquals("1YYN", Host.find("EmitCMPDidReceiveCCPAConsentEvent"));
    }

    @Test
    public void usRegulationOptOutSendsTheGppSection() throws Exception {
        start();
        InMobiChoiceCmp.showUSRegulationScreen();
        Host.tap(1);
        JsonObject data = json("EmitCMPDidReceiveUSRegulationsConsentEvent");
        // The opt-out shows both as a field and inside the encoded GPP section.
        assertEquals(1, data.get("saleOptOut").getAsInt());
        assertEquals(Integer.valueOf(1), new GppModel(data.get("gppString").getAsString()).getUsNatV1Section().getSaleOptOut());
    }

    @Test
    public void gbcDenySendsFourDenied() throws Exception {
        start();
        InMobiChoiceCmp.showGoogleBasicConsentScreen();
        // Button 2 denies all four types at once.
        Host.tap(2);
        assertEquals("{\"adStorage\":\"denied\",\"adUserData\":\"denied\",\"adPersonalization\":\"denied\",\"analyticsStorage\":\"denied\"}",
                Host.find("EmitCMPDidReceiveGoogleBasicConsentEvent"));
    }
}
