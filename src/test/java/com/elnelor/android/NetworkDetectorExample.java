/*
 * Drives a NetworkDetector on Robolectric's telephony and connectivity services and prints what it
 * reports. setUpDataSim runs before the detector starts, registering a per-subscription manager
 * for the default data subscription. The two change helpers then push a display-info change to
 * that manager and a capability change to every registered network callback. The operator,
 * override name and metered flag come from system properties, and NetworkDetectorTest reuses the
 * helpers.
 */
package com.elnelor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Does the app's part for NetworkDetector on Robolectric's device:
 * mvn -q test -Dtest=NetworkDetectorExample -Doperator=44050 -Doverride=NR_NSA -DnotMetered=false
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDetectorExample {
    /**
     * The same id marks the default data subscription and keys the manager registered for it.
     */
    static final int DATA_SUB_ID = 2;

    /** Grants READ_PHONE_STATE and makes a data SIM on the given operator; returns its manager. */
    static TelephonyManager setUpDataSim(String operator) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(DATA_SUB_ID);
        TelephonyManager base = app.getSystemService(TelephonyManager.class);
        // A separate manager represents the data SIM; the base manager hands it out for
        // DATA_SUB_ID, so asking the base for that subscription sees the operator set here.
        TelephonyManager dataSim = new TelephonyManager(app);
        shadowOf(dataSim).setNetworkOperator(operator);
        shadowOf(base).setTelephonyManagerForSubscriptionId(DATA_SUB_ID, dataSim);
        return dataSim;
    }

    static void changeDisplayInfo(TelephonyManager dataSim, int overrideNetworkType) {
        // The reported network type is LTE on every call; only the override type varies.
        shadowOf(dataSim).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, overrideNetworkType));
    }

    static void changeCellularCapabilities(Context context, boolean notMetered) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Without the flag, the capabilities carry only the cellular transport.
        if (notMetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED);
        // Every callback registered so far is told, each about the same network with handle 1;
        // with none registered, nothing happens.
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager dataSim = setUpDataSim(System.getProperty("operator", "44050"));
        NetworkDetector detector = new NetworkDetector(context);
        detector.start(context);
        // The name is looked up by reflection as a TelephonyDisplayInfo constant, so NR_NSA reads
        // OVERRIDE_NETWORK_TYPE_NR_NSA; an unknown name throws NoSuchFieldException.
        changeDisplayInfo(dataSim, TelephonyDisplayInfo.class.getField(
                "OVERRIDE_NETWORK_TYPE_" + System.getProperty("override", "NR_NSA")).getInt(null));
        changeCellularCapabilities(context, Boolean.parseBoolean(System.getProperty("notMetered", "false")));
        System.out.println("is5g=" + detector.is5g() + " isKddi=" + detector.isKddi()
                + " isExpensive=" + detector.isExpensive());
        detector.stop(context);
    }
}
