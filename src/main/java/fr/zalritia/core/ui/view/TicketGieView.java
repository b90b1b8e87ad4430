/*
 * Builds a receipt view from multi-line ticket text and an optional Base64 image. Lines up to and
 * including the first one mentioning a signature go into the header, the decoded image goes into
 * the image view, and the remaining lines go into the footer. The layout is inflated without being
 * attached, so the parent only supplies layout parameters.
 */
package fr.zalritia.core.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.R;

import java.util.Locale;

public class TicketGieView {


    public static View generateTicketGieView(Context context, ViewGroup parent, String ticket, String base64Signature) {

        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        LinearLayout mLinear = (LinearLayout) inflater.inflate(R.layout.ticket_gie, parent, false);
        TextView header = (TextView) mLinear.findViewById(R.id.header);

        String[] lines = ticket.split("\n");

        // Staying at -1 means no signature line was found; every line then stays in the header and
        // the footer is left as inflated.
        int lineSignature = -1;

        for (int i = 0; i < lines.length; i++) {
            header.setText(header.getText().toString() + "\n" + lines[i]);

            // The matching line is appended before the loop stops. For "A\nSignature\nB", the
            // header gets A and Signature, and the footer gets B.
            if (lines[i].toUpperCase(Locale.FRANCE).contains("SIGNATURE")) {
                lineSignature = i;
                break;
            }
        }

        if (base64Signature != null) {
            byte[] byteArraySignature = Base64.decode(base64Signature, Base64.NO_WRAP);
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArraySignature, 0, byteArraySignature.length);
            ImageView signature = (ImageView) mLinear.findViewById(R.id.image);
            signature.setImageBitmap(bitmap);
        }

        if (lineSignature != -1) {
            TextView footer = (TextView) mLinear.findViewById(R.id.footer);

            for (int j = lineSignature + 1; j < lines.length; j++) {
                footer.setText(footer.getText().toString() + "\n" + lines[j]);
            }

        }

        return mLinear;
    }
}
