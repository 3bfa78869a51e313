// Stand-in for the IntSig ID-card OCR scanner activity. There is no camera or OCR engine here: the
// card "held in front of the camera" is given as the ResultData extra EXTRA_KEY_CARD of the starting
// intent, or else through cardInView. It is returned as EXTRA_KEY_RESULT with RESULT_OK; with no
// card the scan is cancelled.
package com.intsig.idcardscan.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ISCardScanActivity extends Activity {

    public static ResultData cardInView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultData card = (ResultData) getIntent().getSerializableExtra("EXTRA_KEY_CARD");
        if (card == null) {
            card = cardInView;
        }
        if (card == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("EXTRA_KEY_RESULT", card);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
