/*
 * Backs a client directory list whose items are a mix of Character section headers and LMBClient
 * entries, turning each item into its own row. getView checks the runtime type of each item.
 * Characters become section lines. Clients go to the particular builder or the pro builder,
 * depending on isParticular(). Both client builders look for a photo stored on the device through
 * ImageClientUtils. When one exists it is handed to a ClientPhotoDisplayer inside a container made
 * visible; otherwise the particular row shows the client's initials and the pro row keeps its
 * default image.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.graphicDisplay.ClientPhotoDisplayer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PAnnuaireAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Items are expected to be Character or LMBClient; getView builds a row only for these two
     * types.
     */
    private List<Object> clientList;

    public PAnnuaireAdapter(Activity activity, LayoutInflater inflater, List<Object> fullList) {
        super();
        this.activity = activity;
        this.inflater = inflater;
        clientList = fullList;
    }

    @Override
    public int getCount() {
        return this.clientList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.clientList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = null;

        // The runtime type of the item picks the row layout; an item of any other type leaves view
        // null.
        if(clientList.get(index) instanceof LMBClient) {
            final LMBClient client = (LMBClient) clientList.get(index);

            // isParticular() chooses between the individual and professional layouts; both
            // builders apply the same mail rule.
            view = client.isParticular() ?
                    getParticularClientLine(client, convertView, parent) :
                    getProClientLine(client, convertView, parent);
        }
        else if(clientList.get(index) instanceof Character) {
            view = getSectionLine((Character) clientList.get(index), parent);
        }

        return view;
    }

    // Contruction de la ligne des sections
    private View getSectionLine(Character alpha, ViewGroup parent) {
        // The section line shows only the character's toString(), so a Character 'B' displays B.
        View view = inflater.inflate(R.layout.p_annuaire_section_line,parent, false);

        final TextView tv = (TextView) view.findViewById(R.id.p_section_initial);
        tv.setText(alpha.toString());

        return view;
    }

    // Contruction de la vue d'un client particulier
    private View getParticularClientLine(LMBClient client, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, so every visibility change below starts from the
        // layout's defaults and never from another client's row.
        View view = inflater.inflate(R.layout.p_annuaire_particular_client_line,parent, false);

        final TextView initial = (TextView) view.findViewById(R.id.p_client_line_initials);
        final TextView name = (TextView) view.findViewById(R.id.p_client_line_name);
        final TextView mail = (TextView) view.findViewById(R.id.p_client_line_mail);
        // Null when no image for this client is found on the device, which selects the initials
        // branch below.
        final Bitmap photoBitmap = ImageClientUtils.getImageFromDevice(client);

        // si une photo existe, on l'affiche sinon, on affiche les initiales du client
        if (photoBitmap != null){
            initial.setVisibility(View.GONE);
            LinearLayout photoContainer = (LinearLayout) view.findViewById(R.id.p_client_par_photo);
            photoContainer.setVisibility(View.VISIBLE);
            // The displayer gets the bitmap read above and the container it fills, which was just
            // made visible in place of the initials.
            ClientPhotoDisplayer photoDisplayer = new ClientPhotoDisplayer(client,
                                                                           photoContainer,
                                                                           view.getContext(),
                                                                           photoBitmap);
            photoDisplayer.createView();

        }
        else {
           initial.setText(client.getParticularClientInitialsToDisplay());
        }

        name.setText(client.getDisplayableName());

        // A null, empty or whitespace-only mail hides the mail line and centres the name
        // vertically, so the row shows the name alone.
        String clientMail = client.getDataAsString("mail");
        if (StringUtils.isNotBlank(clientMail)) {
            mail.setText(clientMail);
        }
        else {
            mail.setVisibility(View.GONE);
            name.setGravity(Gravity.CENTER_VERTICAL);
        }

        return view;
    }

    // Contruction de la vue d'un client pro
    private View getProClientLine(LMBClient client, View convertView, ViewGroup parent) {
        // Built like the particular line, except the default image stays visible unless a device
        // photo is found.
        View view = inflater.inflate(R.layout.p_annuaire_pro_client_line,parent, false);

        final Bitmap photoBitmap = ImageClientUtils.getImageFromDevice(client);

        // si une photo existe, on l'affiche sinon, on laisse la photo par défaut
        if (photoBitmap != null) {
            ImageView photoDefault = (ImageView) view.findViewById(R.id.p_client_pro_photo_default);
            photoDefault.setVisibility(View.GONE);
            LinearLayout photoContainer = (LinearLayout) view.findViewById(R.id.p_client_pro_photo);
            photoContainer.setVisibility(View.VISIBLE);
            ClientPhotoDisplayer photoDisplayer = new ClientPhotoDisplayer(client,
                                                                           photoContainer,
                                                                           view.getContext(),
                                                                           photoBitmap);
            photoDisplayer.createView();
        }

        // Name and mail use the same ids as the particular layout, so the mail rule below behaves
        // identically in both builders.
        TextView name = (TextView) view.findViewById(R.id.p_client_line_name);
        TextView mail = (TextView) view.findViewById(R.id.p_client_line_mail);

        name.setText(client.getDisplayableName());

        String clientMail = client.getDataAsString("mail");
        if (StringUtils.isNotBlank(clientMail)) {
            mail.setText(clientMail);
        }
        else {
            mail.setVisibility(View.GONE);
            name.setGravity(Gravity.CENTER_VERTICAL);
        }

        return view;
    }
}
