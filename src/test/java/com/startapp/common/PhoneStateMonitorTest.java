/*
 * Starts PhoneStateMonitor against Robolectric's telephony shadow, feeds it GSM signal strengths,
 * and checks the status string it reports. The status is "e106" until a signal arrives, then
 * tracks the latest strength, and it stops changing after stop.
 */
package com.startapp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateMonitorTest {

    /**
     * Builds a SignalStrength holding a single GSM cell entry with the given RSSI.
     */
    private static SignalStrength gsm(int rssi) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts. A condition that never
     * holds fails with "timed out" instead of hanging, because the monitor's registration and
     * updates do not complete within start2 itself.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void reportsTheLastGsmSignalStrengthUntilStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));

        PhoneStateMonitor.start2(context);
        PhoneStateMonitor monitor = PhoneStateMonitor.getInstance();
        // The status is "e106" before any signal has been reported.
        assertEquals("e106", monitor.getStatus());
        waitFor(() -> telephony.getListener() != null);

        telephony.setSignalStrength(gsm(-89));
        waitFor(() -> !monitor.getStatus().equals("e106"));
        // An RSSI of -89 dBm reports "12", which matches the GSM ASU level (-89 + 113) / 2 = 12.
        assertEquals("12", monitor.getStatus());

        monitor.stop(context);
        telephony.setSignalStrength(gsm(-51));
        // Real time is given for a late update to land; the unchanged "12" shows that stop
        // detached the listener.
        Thread.sleep(200);
        assertEquals("12", monitor.getStatus());
    }
}
