/*
 * Stand-in for the barcode scanner's capture screen (ZXing's CaptureActivity, a camera device),
 * started by the action com.google.zxing.client.android.SCAN. With no camera, the code is typed:
 * "OK" returns it as SCAN_RESULT with RESULT_OK, as the scanner does; Back cancels.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(this);
        code.setHint("Code-barres");
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent(getIntent().getAction());
                result.putExtra("SCAN_RESULT", code.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
