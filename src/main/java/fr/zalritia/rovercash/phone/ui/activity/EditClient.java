/*
 * Reuses the client-creation form to edit an existing client that arrives in the launching bundle
 * under "client". Once the inherited form is built, the title is replaced and a delayed task on
 * the main thread fills the form from the client's stored values. The footer's validate action
 * writes the form values back into that same client, updates the active database, queues an update
 * event when the active profile is an LMBProfile, and returns the client to the caller with
 * RESULT_CLIENT_EDITED. Pressing back returns RESULT_ABORTED instead.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EditClient extends CreateClient {

    /**
     * Result codes that let the caller's activity result handling tell a cancelled edit from a
     * saved one.
     */
    public static final int RESULT_ABORTED = 423;
    public static final int RESULT_CLIENT_EDITED = 786;
    /**
     * Set only in manageBundle; loadContent and the validate action both dereference it, so the
     * launching intent must carry a parcelable client under "client".
     */
    private LMBClient client;


    @Override
    protected void manageBundle(Bundle bundle) {
        super.manageBundle(bundle);
        // The parent handles its own extras first; the client is read afterwards from the same
        // bundle.
        if(bundle != null) client = bundle.getParcelable("client");
    }

    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup iv = super.getContentView(inflater, parent);
       TextView title = iv.findViewById(R.id.create_client_title);
        title.setText(CommonsCore.getResourceString(R.string.acfh_edit));

        // Filling the fields is posted to the main looper with a 500 ms delay, so loadContent runs
        // after this method has returned the inflated view.
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadContent();
            }
        };
        handler.postDelayed(runnable, 500);
        return iv;
    }

    /**
     * Scans the adapter in order and selects the first LMBMetaModel whose key value equals id. For
     * example, with id 3 and items [header, key 1, key 3], position 2 is selected. If the adapter
     * is not an LMBAdvancedSpinnerAdapter or no item matches, the current selection is left as it
     * is.
     */
    private static void initSpinnerBaseIndex(Spinner spinner, long id){
        if(spinner.getAdapter() instanceof LMBAdvancedSpinnerAdapter){
            LMBAdvancedSpinnerAdapter adapter = (LMBAdvancedSpinnerAdapter) spinner.getAdapter();
            for (int i =0; i<adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if(item instanceof LMBMetaModel) {
                    if (((LMBMetaModel) item).getKeyValue() == id) {
                        spinner.setSelection(i, true);
                        return;
                    }
                }
            }

        }
    }


    @Override
    protected List<UserAction> getFooterUserActions() {
        List<UserAction> list = new ArrayList<>(2);
        list.add(new UserAction(CommonsCore.getResourceString(R.string.val), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction uia, Context context, ViewGroup root) {
                // The form values collected by the parent class are written into the existing
                // client object, which is then persisted in place.
                HashMap<String, Object> clientData = getParams_2();
                client.setDatas(clientData);
                LMBQueryExecutor.updateInActiveDatabase(client, false);
                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                // An update event is queued only for LMBProfile profiles; with any other profile
                // only the database update happens.
                if (profile instanceof LMBProfile) {
                    LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, client);
                    MetaFront.queueSaveOperation(event);
                }
                // The edited client goes back to the caller in the launching intent under the same
                // "client" key it arrived with.
                setResult(RESULT_CLIENT_EDITED, getIntent().putExtra("client", client));
                finish();
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        }).setTextSize(UserAction.TEXTSIZE.BIG));
        return list;

    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_ABORTED, getIntent());
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    private void loadContent(){

        // Each spinner is preselected from the foreign key stored on the client.
        initSpinnerBaseIndex(clientCateg, client.getDataAsLong("id_client_categorie"));
        initSpinnerBaseIndex(clientCivilite, client.getDataAsLong("id_civilite"));
        initSpinnerBaseIndex(clientOrgtype, client.getDataAsLong("id_forme_juridique"));
        initSpinnerBaseIndex(clientPays, client.getDataAsLong("id_pays"));
        initSpinnerBaseIndex(clientEtat, client.getDataAsLong("id_etat"));

        String nom = client.getDataAsString("nom");
        String prenom = client.getDataAsString("prenom");

        clientNom.setText(nom);
        clientPrenom.setText(prenom);
        // When both name parts are blank, for example nom "" and prenom " ", the name field shows
        // nom_complet instead.
        if(StringUtils.isBlank(nom) && StringUtils.isBlank(prenom)){
            clientNom.setText(client.getDataAsString("nom_complet"));
        }
        clientOrga.setText(client.getDataAsString("organisation_complet"));
        clientSiret.setText(client.getDataAsString("siret"));
        clientTel1.setText(client.getDataAsString("tel1"));
        clientTel2.setText(client.getDataAsString("tel2"));
        clientMail.setText(client.getDataAsString("mail"));
        clientAddress.setText(client.getDataAsString("adresse"));
        clientPostalCode.setText(client.getDataAsString("cp"));
        clientCity.setText(client.getDataAsString("ville"));

        // The photo view is changed only when an image for this client exists on the device.
        Bitmap bitmap = ImageClientUtils.getImageFromDevice(client);
        if(bitmap != null){
            clientPhoto.setImageBitmap(bitmap);
        }

        clientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is launched only if some app can handle the capture intent; its
                // result comes back with request code 1.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, 1);
                }
            }
        });

    }
}
