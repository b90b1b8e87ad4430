/*
 * Builds a client photo view inside a given LinearLayout. The container is emptied, the photo
 * layout is inflated, and a bitmap is chosen: the one passed in, or else the one ImageClientUtils
 * finds for the client. With no bitmap, a particular client gets a white user icon in the rounded
 * view, and any other client gets the separate padded icon view instead. Call createView after
 * construction; it can be called again because it rebuilds the content.
 */
package fr.zalritia.rovercash.tablet.ui.graphicDisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.rovercash.R;

/**
 * Elle permet d'affficher la photo d'un client : si il n'a pas de photo, on met à la place son icone particuliè ou professionnel
 */


public class ClientPhotoDisplayer {


    private Context activity;
    private LMBClient client;
    private LinearLayout container;
    private Bitmap btp = null;

    public ClientPhotoDisplayer(LMBClient client, LinearLayout container, Context activity) {
        this.client = client;
        this.container = container;
        this.activity = activity;
    }

    public ClientPhotoDisplayer(LMBClient client, LinearLayout container, Context activity, Bitmap btp) {
        this.client = client;
        this.container = container;
        this.activity = activity;
        this.btp = btp;
    }


    public void createView() {
        // Removing the old children first makes each call replace the previous photo rather than
        // stacking another one.
        container.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.photo_client_displayer, null, false);

        ImageViewRounded clPhoto = (ImageViewRounded) view.findViewById(R.id.rounded_client_photo);
        ImageView professionnalNoPhoto = (ImageView) view.findViewById(R.id.pro_client_photo);


        // A bitmap given to the constructor wins over the device lookup; null from both means the
        // client has no photo.
        Bitmap clientPhoto = ((btp != null) ? btp : ImageClientUtils.getImageFromDevice(client));

        if (clientPhoto == null) {
            if (client.isParticular()) {
                clientPhoto = BitmapFactory.decodeResource(activity.getResources(), R.drawable.user_icon_white);
                clPhoto.setImageBitmap(clientPhoto);
                professionnalNoPhoto.setVisibility(View.GONE);
                clPhoto.setVisibility(View.VISIBLE);

            } else {
                professionnalNoPhoto.setVisibility(View.VISIBLE);
                // The padding is 15% of the container's declared height, computed in integers with
                // the multiply done first: a height of 200 gives 30 px on each side. MATCH_PARENT
                // (-1) and WRAP_CONTENT (-2) both give 0.
                int marge = container.getLayoutParams().height * 30 / 200;
                professionnalNoPhoto.setPadding(marge, marge, marge, marge);
                clPhoto.setVisibility(View.GONE);
            }
        } else {
            professionnalNoPhoto.setVisibility(View.GONE);
            clPhoto.setVisibility(View.VISIBLE);
            clPhoto.setImageBitmap(clientPhoto);
        }
        container.addView(view);
    }
}
