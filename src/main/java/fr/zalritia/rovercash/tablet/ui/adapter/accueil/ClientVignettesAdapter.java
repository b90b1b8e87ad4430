/*
 * Feeds a RecyclerView of client tiles on the home screen, followed by one trailing tile that
 * opens the directory activity. getItemCount reports one more row than there are clients.
 * getItemViewType uses that count, so every position but the last is a client tile.
 * onCreateViewHolder then picks the layout by type and onBindViewHolder fills it. Client tiles
 * show photo, full name, postcode with town and first phone number. Their photo starts a drag
 * through ClientToDragListener, which is given the activity, the tile view, the search text and
 * the client.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.accueil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Annuaire;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.listener.ClientToDragListener;

import java.util.List;

public class ClientVignettesAdapter extends RecyclerView.Adapter<ClientVignettesAdapter.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder; only their being distinct matters.
     */
    private static final int VIEW_HOLDER_CLIENT = 1;
    private static final int VIEW_HOLDER_ELLIPSIZE = 2;

    private LMBTabletActivity activity;
    /**
     * Search text handed unchanged to each ClientToDragListener built during binding.
     */
    private String search;
    private List<LMBClient> clients;

    /**
     * Keeps the tile's photo, name, address and phone views so that binding needs no findViewById
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mClientPhoto;
        private TextView mClientName, mClientAddress, mClientPhone;

        private ViewHolder(LinearLayout mLayout, ImageView mClientPhoto, TextView mClientName, TextView mCLientAddress, TextView mCLientPhone) {
            super(mLayout);
            this.mClientPhoto = mClientPhoto;
            this.mClientName = mClientName;
            this.mClientAddress = mCLientAddress;
            this.mClientPhone = mCLientPhone;
        }
    }

    /**
     * Holder for the trailing tile; all four view fields stay null, so it must only be bound
     * through the non-client branch of onBindViewHolder.
     */
    public static class ViewHolderEllipsize extends ViewHolder {
        private ViewHolderEllipsize(LinearLayout mLayout) {
            super(mLayout, null, null, null, null);
        }
    }

    public ClientVignettesAdapter(LMBTabletActivity activity, String search, List<LMBClient> clients) {
        this.activity = activity;
        this.search = search;
        this.clients = clients;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 clients the count is 4, so positions 0 to 2 are client tiles and position 3 is
        // the trailing tile. With an empty list the count is 1 and position 0 is the trailing
        // tile.
        if (position < getItemCount() - 1) {
            return VIEW_HOLDER_CLIENT;
        } else {
            return VIEW_HOLDER_ELLIPSIZE;
        }
    }

    @Override
    public ClientVignettesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        if (viewType == VIEW_HOLDER_CLIENT) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.accueil_clients_recycler_list_item, parent, false);
            ImageView photo = (ImageView) layout.findViewById(R.id.client_item_photo);
            TextView name = (TextView) layout.findViewById(R.id.client_item_name);
            TextView address = (TextView) layout.findViewById(R.id.client_item_address);
            TextView phone = (TextView) layout.findViewById(R.id.client_item_phone);
            holder = new ViewHolder(layout, photo, name, address, phone);
        } else {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.accueil_ellipsize_recycler_list_item, parent, false);
            holder = new ViewHolderEllipsize(layout);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // The type is derived from the position rather than from the holder's class; both come
        // from the same count, so they agree.
        int viewType = getItemViewType(position);

        if (viewType == VIEW_HOLDER_CLIENT) {
            // Only reached for positions below clients.size(), so get stays inside the list.
            LMBClient client = clients.get(position);

            Bitmap photo = ImageClientUtils.getImageFromDevice(client);
            // When no photo is stored on the device, the image view keeps whatever image it
            // currently shows.
            if (photo != null) {
                viewHolder.mClientPhoto.setImageBitmap(photo);
            }
            viewHolder.mClientName.setText(client.getDataAsString("nom_complet"));
            // Postcode and town are joined by one space; for example, cp 75001 and ville Paris
            // give "75001 Paris".
            viewHolder.mClientAddress.setText(client.getDataAsString("cp") + " " + client.getDataAsString("ville"));
            viewHolder.mClientPhone.setText(client.getDataAsString("tel1"));
            // The listener is attached to the photo, not to the whole tile, so only touches on the
            // photo start the drag; the tile view is passed along with the client.
            viewHolder.mClientPhoto.setOnTouchListener(new ClientToDragListener(activity, viewHolder.itemView, search, client));
        } else {
            viewHolder.itemView.setOnClickListener(annuaireListener);
        }
    }

    /**
     * A single listener shared by the trailing tile, which starts the Annuaire activity from the
     * adapter's activity.
     */
    private final View.OnClickListener annuaireListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, Annuaire.class);
            activity.startActivity(intent);
        }
    };

    @Override
    public int getItemCount() {
        return clients.size() + 1;
    }
}
