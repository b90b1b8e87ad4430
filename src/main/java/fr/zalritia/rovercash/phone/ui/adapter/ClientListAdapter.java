/*
 * Pages clients into an AbsListView through MetaFront.getListOf, one page per getNextPage call,
 * with the highest client id first. A comparator, when given, re-sorts each page and can reverse
 * it. Each row shows the full name, a phone and a stored photo. Its select button asks for
 * confirmation and then returns the client to the Annuaire activity hosting the list. Page
 * counters, the more-pages flag and the master list belong to LMBPagingListAdapter; this class
 * fills them.
 */
package fr.zalritia.rovercash.phone.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.LMBPagingListAdapter;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.activity.Annuaire;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClientListAdapter extends LMBPagingListAdapter<LMBClient> {

    /**
     * Result code set on Annuaire when a client is chosen; the client itself is in the intent
     * extra under CLIENT.
     */
    public static final int CLIENT_SELECTED = 82;

    public static final String CLIENT = "client";

    /**
     * Null means pages keep the query order; reverseList has an effect only when a comparator is
     * set.
     */
    private Comparator<LMClient> comparator = null;
    private boolean reverseList;
    private LayoutInflater inflater;

    public ClientListAdapter(AbsListView absListView,Class<? extends LMBClient> meta, String nameFilter) {
        super(absListView, meta, nameFilter, null);
        this.inflater = (LayoutInflater)getAbsListView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The first page is requested during construction, so the list starts filling without any
        // further call.
        getNextPage();
    }

    public ClientListAdapter(AbsListView absListView, Class<? extends LMBClient> meta) {
        this(absListView, meta, null);
    }

    /**
     * comparator and reverse are assigned after the delegated constructor has already requested
     * the first page.
     */
    public ClientListAdapter(AbsListView absListView, Comparator<LMClient> comparator, Class<? extends LMBClient> meta, boolean reverse) {
        this(absListView, meta, null);
        this.comparator = comparator;
        this.reverseList = reverse;
    }

    @Override
    public void getNextPage() {
        MetaFront.getListOf(new LMBRequestListCallback<LMBClient>() {

            @Override
            public void callback(List<LMBClient> result) {
                if(comparator!=null) {
                    // Sorting happens within each page only; pages already in the master list are
                    // not re-sorted.
                    Collections.sort(result, comparator);
                    if(reverseList){
                        Collections.reverse(result);
                    }
                }
                getMasterList().add(result);
                page++;
                // A short page ends paging, e.g. with pageSize 20, a result of 12 sets thereIsMore
                // to false.
                if(result.size() < pageSize){
                    thereIsMore = false;
                }
                notifyDataSetChanged();
            }

            @Override
            public void onError() {
                super.onError();
                // An error or an empty result also stops further page requests.
                thereIsMore = false;
            }

            @Override
            public void onNothingFound() {
                super.onNothingFound();
                thereIsMore = false;
            }
        }, LMBClient.class, getWhereClause(), page, "clients.id_client DESC");

    }

    @Override
    public View generateLine(final LMBClient client, int i, View cView, ViewGroup viewGroup) {
        // Each line is inflated fresh, and cView is not reused.
        LinearLayout lineView = (LinearLayout) inflater.inflate(R.layout.p_line_annuaire, viewGroup, false);
        TextView clientName = (TextView) lineView.findViewById(R.id.client_name);
        clientName.setText(client.getDataAsString("nom_complet"));
        TextView clientPhone = (TextView) lineView.findViewById(R.id.client_phone);
        String phone = "";
        // tel1 is used when not blank, otherwise tel2, otherwise the phone field is left empty.
        if(StringUtils.isNotBlank(client.getDataAsString("tel1"))){
            phone = client.getDataAsString("tel1");
        } else if(StringUtils.isNotBlank(client.getDataAsString("tel2"))){
            phone = client.getDataAsString("tel2");
        }
        clientPhone.setText(phone);

        ImageView photo = (ImageView) lineView.findViewById(R.id.client_photo);

        Bitmap bm = ImageClientUtils.getImageFromDevice(client);
        // Without a stored image, the photo view keeps what the layout gives it.
        if(bm != null){
            photo.setImageBitmap(bm);
        }

        View more = lineView.findViewById(R.id.select);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YesNoPopup popup = new YesNoPopup(getAbsListView().getContext(), CommonsCore.getResourceString(R.string.question_select_client)+" "+ client.getDataAsString("nom_complet") +" "+CommonsCore.getResourceString(R.string.pour_vente_en_cour));
                popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean yes) {
                        // Acts only on yes and only when the list is hosted by Annuaire; in any
                        // other host, confirming does nothing.
                        if(yes && getAbsListView().getContext() instanceof Annuaire){
                            Annuaire context = (Annuaire) getAbsListView().getContext();
                            // The client travels as an intent extra, so its type must be one that
                            // Intent.putExtra accepts.
                            context.setResult(CLIENT_SELECTED, context.getIntent().putExtra(CLIENT, client));
                            context.finish();
                            // Called right after finish so that the fade animations replace the
                            // default exit transition.
                            context.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                        }
                    }
                });
                popup.show();
            }
        });

        return lineView;
    }
}
