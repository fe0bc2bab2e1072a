package com.startapp.common;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Class used for gathering information about the Phone State
 *
 */
public final class PhoneStateMonitor {

    private volatile static PhoneStateMonitor instance = null; // Default is null

    /**
     * Written on the listener thread and read from any caller, hence volatile.
     */
    private volatile String status = "e106"; // Default

    private volatile PhoneStateListener listener = null; // Default is null

    // Stops the Listener
    public final void stop(Context context) {
        // LISTEN_NONE unregisters the listener from the TelephonyManager. The listener is null
        // until start2's thread has built it.
        if (listener != null) {
            listen(context, PhoneStateListener.LISTEN_NONE);
        }
    }

    // Starts/Stops listener
    private void listen(Context context, int events) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(listener, events);
    }

    /**
     * Only the first call creates the instance and the listener thread. Later calls do nothing,
     * even if stop was called.
     */
    public final static synchronized void start2(final Context context) {
        if (instance == null) {
            instance = new PhoneStateMonitor();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A PhoneStateListener delivers its callbacks on the Looper of the thread that
                    // creates it, so this thread needs its own Looper before the listener is
                    // built.
                    Looper.prepare();
                    try {
                        final PhoneStateMonitor monitor = getInstance();
                        // Tracks signal strength changes into the status
                        monitor.listener = new PhoneStateListener() {

                            @Override
                            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                                super.onSignalStrengthsChanged(signalStrength);
                                monitor.status = String.valueOf(signalStrength.getGsmSignalStrength());
                            }
                        };
                        monitor.listen(context, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    } catch (Throwable thr) {
                        getInstance().status = "e107";
                    }
                    // Keeps this thread alive so that signal strength callbacks keep arriving.
                    // Loop runs even after a setup failure.
                    Looper.loop();
                }
            }).start();
        }
    }

    /**
     * Returns null until start2 has run.
     */
    public static PhoneStateMonitor getInstance() {
        return instance;
    }

    public final String getStatus() {
        return status;
    }
}
