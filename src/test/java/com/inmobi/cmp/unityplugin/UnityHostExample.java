/*
 * Runs the whole plug-in once without a device. The portal defaults to the sample folder unless
 * cmp.portal.url is given, and the pCode property picks the config. The GDPR screen is answered
 * only when the load reports that GDPR applies, since otherwise none opened; after a load error
 * the remaining screens still run.
 */
package com.inmobi.cmp.unityplugin;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

// Does what a game's C# script would, then prints every message that reached Unity.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        if (System.getProperty("cmp.portal.url") == null) {
            System.setProperty("cmp.portal.url", Paths.get("stubs/portal").toUri().toString());
        }
        Host.start();
        // The style JSON sets the dialogs' background and text colours.
        InMobiChoiceCmp.startChoice(System.getProperty("pCode", "p-sample"), "{\"backgroundColor\":\"#1E2A38\",\"textColor\":\"#F5F5F5\"}");
        if (Host.await("EmitCMPDidLoadEvent", "EmitCMPDidErrorEvent").contains("\"gdprApplies\":true")) {
            Host.tap(1);
        }
        InMobiChoiceCmp.getGDPRData();
        InMobiChoiceCmp.showCCPAScreen();
        Host.tap(1);
        InMobiChoiceCmp.showUSRegulationScreen();
        Host.tap(1);
        InMobiChoiceCmp.showGoogleBasicConsentScreen();
        Host.tap(2);
        System.out.println("SDK version " + InMobiChoiceCmp.getSDKVersion());
        for (String[] message : UnityPlayer.messages) {
            System.out.println(message[0] + "." + message[1] + ": " + message[2]);
        }
    }
}
