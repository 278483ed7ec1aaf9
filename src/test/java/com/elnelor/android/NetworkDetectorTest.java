/*
 * Checks NetworkDetector against Robolectric's telephony and connectivity services through
 * NetworkDetectorExample's helpers. The tests require that it registers nothing without
 * READ_PHONE_STATE and registers one network callback on start, which stop removes. They also
 * require 5G to come from the data SIM's display override and isKddi from its operator code.
 * Cellular must count as expensive unless temporarily not metered, and a change of data
 * subscription must retarget the listener.
 */
package com.elnelor.android;

import static com.elnelor.android.NetworkDetectorExample.changeCellularCapabilities;
import static com.elnelor.android.NetworkDetectorExample.changeDisplayInfo;
import static com.elnelor.android.NetworkDetectorExample.setUpDataSim;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NetworkDetectorTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Counts the connectivity callbacks still registered, which is how these tests observe start
     * and stop.
     */
    private int callbackCount() {
        return shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
    }

    @Test
    public void availableOnlyWithReadPhoneState() {
        setUpDataSim("44050");
        // Denied after setUpDataSim granted it, so a data SIM exists but the permission is
        // missing.
        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        NetworkDetector detector = new NetworkDetector(context);
        assertFalse(detector.is5gDetectionAvailable(context));
        detector.start(context);
        assertEquals(0, callbackCount());
        assertFalse(detector.isKddi());

        // Granting afterwards is expected to flip availability without a new start.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(detector.is5gDetectionAvailable(context));
    }

    @Test
    public void startListensOnTheDataSimAndStopUndoesIt() {
        TelephonyManager dataSim = setUpDataSim("44050");
        NetworkDetector detector = new NetworkDetector(context);
        detector.start(context);
        assertEquals(1, callbackCount());
        changeDisplayInfo(dataSim, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA);
        assertTrue(detector.is5g());

        detector.stop(context);
        assertEquals(0, callbackCount());
        // With the listener gone after stop, the earlier 5G reading must stay although the SIM now
        // reports no override.
        changeDisplayInfo(dataSim, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        assertTrue(detector.is5g());
    }

    @Test
    public void stopAfterAStartWithoutADataSimUnregistersNothing() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Strict unregistration makes the shadow reject unregistering a callback that was never
        // registered. This test therefore fails if stop unregisters after a start that registered
        // nothing.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setStrictUnregistration(true);
        NetworkDetector detector = new NetworkDetector(context);
        detector.start(context);
        detector.stop(context);
        assertEquals(0, callbackCount());
    }

    @Test
    public void is5gOnlyForNrNsaTypes() {
        TelephonyManager dataSim = setUpDataSim("44050");
        NetworkDetector detector = new NetworkDetector(context);
        detector.start(context);
        // No display info has arrived yet, so the detector starts out not 5G.
        assertFalse(detector.is5g());
        int[] notFiveG = {TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO};
        for (int type : notFiveG) {
            changeDisplayInfo(dataSim, type);
            assertFalse(detector.is5g());
        }
        // Among the overrides tried here, only the NR_NSA ones are expected to count as 5G.
        changeDisplayInfo(dataSim, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE);
        assertTrue(detector.is5g());
    }

    @Test
    public void isKddiForItsOperatorsOnTheDataSim() {
        TelephonyManager dataSim = setUpDataSim("44051");
        NetworkDetector detector = new NetworkDetector(context);
        // Before start nothing is read, so isKddi is false even on 44051.
        assertFalse(detector.isKddi());
        detector.start(context);
        assertTrue(detector.isKddi());
        // The answer is expected to follow the operator without another start.
        shadowOf(dataSim).setNetworkOperator("44010");
        assertFalse(detector.isKddi());
    }

    @Test
    public void cellularIsExpensiveUnlessTemporarilyNotMetered() {
        setUpDataSim("44050");
        NetworkDetector detector = new NetworkDetector(context);
        detector.start(context);
        changeCellularCapabilities(context, true);
        assertFalse(detector.isExpensive());
        changeCellularCapabilities(context, false);
        assertTrue(detector.isExpensive());

        changeCellularCapabilities(context, true);
        ConnectivityManager.NetworkCallback callback = shadowOf(context.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        // Losing the network makes it expensive again, though its last capabilities were not
        // metered.
        callback.onLost(ShadowNetwork.newInstance(1));
        assertTrue(detector.isExpensive());
        changeCellularCapabilities(context, true);
        // A fresh onAvailable is also expected to mean expensive until new capabilities arrive.
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertTrue(detector.isExpensive());
    }

    @Test
    public void newDataSubscriptionRetargetsTheListener() {
        TelephonyManager dataSim = setUpDataSim("44010");
        TelephonyManager otherSim = new TelephonyManager(context);
        shadowOf(otherSim).setNetworkOperator("44050");
        // Id 3 is registered on the base manager, so a switch to 3 resolves to otherSim.
        shadowOf(context.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(3, otherSim);
        NetworkDetector detector = new NetworkDetector(context);
        detector.start(context);
        // The switch arrives through the listener registered on the old data SIM.
        shadowOf(dataSim).getListener().onActiveDataSubscriptionIdChanged(3);
        assertTrue(detector.isKddi());
        changeDisplayInfo(otherSim, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA);
        assertTrue(detector.is5g());
        // Changes on the old SIM must no longer reach the detector, so otherSim's 5G reading
        // holds.
        changeDisplayInfo(dataSim, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE);
        assertTrue(detector.is5g());

        TelephonyManager thirdSim = new TelephonyManager(context);
        shadowOf(context.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(3, thirdSim);
        // A change to the id already followed is expected to be ignored: id 3 now maps to
        // thirdSim, which has no operator set, yet isKddi stays true.
        shadowOf(otherSim).getListener().onActiveDataSubscriptionIdChanged(3);
        assertTrue(detector.isKddi());
    }
}
