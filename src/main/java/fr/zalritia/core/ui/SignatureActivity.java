/*
 * Activity that shows a SignatureView with validate and clear buttons and hands the drawing back
 * to the caller as PNG bytes. Both the validate button and the back key go through validSignature.
 * It compresses the view's bitmap, puts the bytes under EXTRA_DATA_SIGNATURE on the activity's own
 * intent, sets result code 0 and finishes.
 */
package fr.zalritia.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import fr.zalritia.core.R;
import fr.zalritia.core.ui.view.SignatureView;

import java.io.ByteArrayOutputStream;

public class SignatureActivity extends Activity {
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_OK = 2;
    /**
     * Intent extra key under which the PNG bytes of the signature are returned.
     */
    public static final String EXTRA_DATA_SIGNATURE = "SIGNATURE";

    Button validate;
    Button clear;

    SignatureView signView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        signView = (SignatureView) findViewById(R.id.signature);
        validate = (Button) findViewById(R.id.validate);
        clear = (Button) findViewById(R.id.clear);

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validSignature();
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only wipes the canvas and the activity stays open.
                signView.ClearCanvas();
            }
        });

    }


    @Override
    public void onBackPressed() {
        // Back does not cancel: it returns the current drawing the same way the validate button
        // does.
        validSignature();
    }


    public void validSignature() {
        Bitmap customerSignature = signView.getBitmap();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the returned bytes keep every stroke pixel for pixel.
        customerSignature.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);

        Intent intent = getIntent();
        // Result code 0, the same value as this class's RESULT_OK constant, is sent with the
        // activity's own launch intent.
        setResult(0, intent);

        intent.putExtra(EXTRA_DATA_SIGNATURE, bos.toByteArray());

        finish();
    }
}
