package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.logging.NfcDispatcher;

/**
 * Waits for an NFC tag and returns its id in the "RfidResult" extra.
 */
public class RFIDCaptureActivity extends Activity {
    private static final String TAG = "RFIDCaptureActivity";

    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfidcapture);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcDispatcher.startForegroundDispatch(this, nfcAdapter);
    }

    @Override
    protected void onPause() {
        NfcDispatcher.stopForegroundDispatch(this, nfcAdapter);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String tag = NfcDispatcher.bytesToLongString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
            AppLogger.logInfo(TAG, "TAG Discovered: " + tag);
            setResult(RESULT_OK, new Intent().putExtra("RfidResult", tag));
            finish();
        }
    }
}
