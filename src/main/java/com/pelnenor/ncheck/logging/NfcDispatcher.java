/*
 * Routes NFC tag discoveries to the activity in the foreground, and turns tag bytes into a decimal
 * number. NfcAdapter requires startForegroundDispatch to be called while the activity is in the
 * foreground, and stopForegroundDispatch before it leaves. Both methods only log and return when
 * the adapter is null, and start also does so when the adapter is disabled.
 */
package com.pelnenor.ncheck.logging;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NfcDispatcher {
    private static final String TAG = "i";

    private static final String[][] NFC_TECH_LISTS = new String[][] {new String[] { NfcV.class.getName(),
            NfcF.class.getName(), NfcA.class.getName(), NfcB.class.getName() }};

    /**
     * Matches NDEF messages of any MIME type plus any discovered tag. The RuntimeException fires
     * only if the wildcard type is rejected.
     */
    private static final IntentFilter[] FILTERS;
    static {
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        FILTERS = new IntentFilter[]{ndef, new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),};
    }

    /**
     * Takes at most the first 8 bytes, pads the rest with zeros and reads them little-endian as a
     * signed long. Example: {0x01, 0x02} gives 0x0201 = 513. If the top bit of the eighth byte is
     * set, the result is negative.
     */
    public static String bytesToLongString(byte[] value) {
        byte[] buff = new byte[8];
        for (int i = 0; i < Math.min(value.length, buff.length); i++) {
            buff[i] = value[i];
        }
        ByteBuffer buf = ByteBuffer.wrap(buff);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return Long.toString(buf.getLong());
    }

    public static void startForegroundDispatch(Activity activity, NfcAdapter nfcAdapter) {
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            AppLogger.logInfo(TAG, "Adapter not available");
            return;
        }

        Intent intentDetected = new Intent(activity, activity.getClass());
        // Deliver tag intents to the running activity instead of starting a new one
        intentDetected.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent mPendingIntentDetected = PendingIntent.getActivity(activity, 0, intentDetected, 0);
        nfcAdapter.enableForegroundDispatch(activity, mPendingIntentDetected, FILTERS, NFC_TECH_LISTS);
    }

    public static void stopForegroundDispatch(Activity activity, NfcAdapter nfcAdapter) {
        AppLogger.logInfo(TAG, "Stop Foreground Dispatch");
        if (nfcAdapter == null)
            return;
        nfcAdapter.disableForegroundDispatch(activity);
    }
}
