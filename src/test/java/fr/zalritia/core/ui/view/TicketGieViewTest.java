/*
 * Checks that a card ticket with a signature is split into a header TextView, an ImageView holding
 * the decoded signature and a footer TextView, and that without a signature the footer is empty
 * and no image is set.
 */
package fr.zalritia.core.ui.view;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

import fr.zalritia.core.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TicketGieViewTest {

    @Test
    public void cardTicketIsSplitAroundTheCustomerSignature() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 30 by 20 bitmap is compressed to PNG and encoded as Base64 with NO_WRAP, meaning no
        // line breaks, the form the view decodes.
        Bitmap signature = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        View view = TicketGieView.generateTicketGieView(activity, null,
                "CARTE BANCAIRE\nDEBIT 12,50 EUR\nSignature du porteur\nMERCI", base64);

        // The header ends with the "Signature du porteur" line and the footer holds what follows;
        // both start with a line break.
        assertEquals("\nCARTE BANCAIRE\nDEBIT 12,50 EUR\nSignature du porteur",
                ((TextView) view.findViewById(R.id.header)).getText().toString());
        assertEquals("\nMERCI", ((TextView) view.findViewById(R.id.footer)).getText().toString());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable();
        // A width of 30 shows the image is the bitmap decoded from the Base64 text.
        assertEquals(30, image.getBitmap().getWidth());

        // No signature is passed, so the expected result is an empty footer and no drawable.
        View unsigned = TicketGieView.generateTicketGieView(activity, null, "CARTE BANCAIRE\nMERCI", null);
        assertEquals("", ((TextView) unsigned.findViewById(R.id.footer)).getText().toString());
        assertNull(((ImageView) unsigned.findViewById(R.id.image)).getDrawable());
    }
}
