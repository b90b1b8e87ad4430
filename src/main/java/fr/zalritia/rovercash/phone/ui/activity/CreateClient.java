/*
 * Builds a phone screen for entering a new client, fills its choice lists from MetaFront queries,
 * and turns the form into an LMBClient that is saved and reported back to the calling activity.
 * getContentView inflates the layout and calls initContent, which binds the form's views and
 * starts the list requests; the expand toggles and the city editor action are wired afterwards
 * because they use views that initContent assigns. The footer action checks that a name or an
 * organisation is filled. createClient then reads the form through getParams_2, saves the client
 * and an event, and offers a popup. onActivityResult takes the camera thumbnail and forwards the
 * result of the client sheet opened from that popup.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.LMBPaysEtat;
import fr.zalritia.core.model.LMBVille;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends LMBPhoneActivity by supplying the content view, a footer action and a header action; the
 * view fields stay null until initContent runs.
 */
public class CreateClient extends LMBPhoneActivity {

    /**
     * Request code for the camera intent; onActivityResult tells it apart from 999, the code used
     * when opening the client sheet.
     */
    protected static final int REQUEST_IMAGE_CAPTURE = 1;
    private ScrollView layout;

    protected ImageView clientPhoto;
    /**
     * Holds the camera thumbnail once one is taken and stays null otherwise; createClient writes
     * an image file only when it is set.
     */
    protected Bitmap clientPhotoBitmap;
    protected Spinner clientCateg;
    protected Spinner clientCivilite;
    protected EditText clientNom;
    protected EditText clientPrenom;
    protected EditText clientOrga;
    protected ImageView clientOrgaMore;
    /**
     * False by default, so the organisation extras start collapsed; each click on clientOrgaMore
     * flips it after animating, keeping it in step with the container.
     */
    protected boolean clientOrgaMoreExpanded;
    protected LinearLayout clientOrgaMoreContainer;
    protected Spinner clientOrgtype;
    protected EditText clientSiret;
    protected EditText clientTel1;
    protected ImageView clientTelMore;
    /**
     * Same toggle state as clientOrgaMoreExpanded, for the second phone field's container.
     */
    protected boolean clientTelMoreExpanded;
    protected LinearLayout clientTelMoreContainer;
    protected EditText clientTel2;
    protected EditText clientMail;
    protected EditText clientAddress;
    protected EditText clientPostalCode;
    protected AutoCompleteTextView clientCity;
    protected Spinner clientPays;
    protected Spinner clientEtat;
    private TextView addCategClient;


    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        layout = (ScrollView) inflater.inflate(R.layout.p_lmb_activity_create_client, parent, false);
        // Must run before the listeners below, because it assigns clientOrgaMore, clientTelMore
        // and clientCity, which would otherwise still be null here.
        initContent(layout);

        clientOrgaMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When open, collapse the container and turn the arrow from 90 back to 0 degrees;
                // when closed, expand it and turn the arrow from 0 to 90.
                if (clientOrgaMoreExpanded) {
                    collapse(clientOrgaMoreContainer);
                    rotate(clientOrgaMore, 90, 0);
                } else {
                    expand(clientOrgaMoreContainer);
                    rotate(clientOrgaMore, 0, 90);
                }
                // Flipped after the animation so the next click takes the other branch.
                clientOrgaMoreExpanded = !clientOrgaMoreExpanded;
            }
        });
        clientTelMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clientTelMoreExpanded) {
                    collapse(clientTelMoreContainer);
                    rotate(clientTelMore, 90, 0);
                } else {
                    expand(clientTelMoreContainer);
                    rotate(clientTelMore, 0, 90);
                }
                clientTelMoreExpanded = !clientTelMoreExpanded;
            }
        });
        // Any editor action on the city field, such as the keyboard's done key, submits the form
        // straight through createClient and consumes the event.
        clientCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                createClient();
                return true;
            }
        });
        return layout;
    }


    private void createClient(){

        // getParams_2 fills the map from the form's views; an empty map shows the failure popup
        // and nothing is saved.
        HashMap<String, Object> params = getParams_2();
        if(params.isEmpty()){
            MessagePopup popup = new MessagePopup(CreateClient.this, CommonsCore.getResourceString(R.string.create_client_fail));
            popup.show();
        }else{
            KeyboardUtils.hideKeyboard(this, clientCity);
            // The client is built from the keys that getParams_2 writes and is then saved to the
            // active database.
            final LMBClient client  = new LMBClient(params);
            LMBQueryExecutor.saveInActiveDatabase(client);
            // The photo file is written only when a capture happened, under a name that
            // ImageClientUtils derives from the client.
            if(clientPhotoBitmap != null) {
                ImageClientUtils.saveImageToExternalStorage(clientPhotoBitmap, ImageClientUtils.getImageFileName(client));
            }

            // A CREATE event is queued only when the active profile is an LMBProfile; other
            // profile types save the client without an event.
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            if(profile instanceof LMBProfile){
                LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, client);
                MetaFront.queueSaveOperation(event);
            }

            // The popup has three outcomes: yes returns the client to the caller with result code
            // 98, no opens FicheClient for it, and closing the popup returns 547 with no client
            // attached.
            YesNoPopup popup = new YesNoPopup(CreateClient.this, CommonsCore.getResourceString(R.string.create_client_success));
            popup.setNoButtonText(CommonsCore.getResourceString(R.string.client_consult));
            popup.setYesButtonText(CommonsCore.getResourceString(R.string.client_select_lt));
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    if(yes){
                        // The client is put into this activity's own launching intent, and that
                        // intent is handed back as the result data.
                        setResult(98, getIntent().putExtra("client", client));
                        finish();
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);

                    }else{
                        Intent intent = new Intent(CreateClient.this, FicheClient.class);
                        Bundle b = new Bundle();
                        b.putParcelable("client", client);
                        intent.putExtras(b);
                        // Requested with 999 so that onActivityResult can pass the sheet's result
                        // on and close this screen as well.
                        startActivityForResult(intent, 999);
                        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);

                    }
                }
            });
            popup.setOnCloseListener(new YesNoPopup.OnPopupCancelledListener() {
                @Override
                public void onPopupCancelled() {
                    setResult(547, getIntent());
                    finish();
                    overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                }
            });
            popup.show();
        }
        
    }

    /**
     * Shown by the footer action when fieldChecked returns false.
     */
    private void alertFieldUncheked(){
        MessagePopup popup = new MessagePopup(CreateClient.this, CommonsCore.getResourceString(R.string.uncheked_field));
        popup.show();
    }

    /**
     * True when at least one of first name, last name or organisation holds a non-whitespace
     * character; for example, a last name of only spaces with the other two empty gives false.
     */
    private boolean fieldChecked(){
        return StringUtils.isNotBlank(clientPrenom.getText().toString())
               || StringUtils.isNotBlank(clientNom.getText().toString())
               || StringUtils.isNotBlank(clientOrga.getText().toString());
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        List<UserAction> actions = new ArrayList<>(1);
        actions.add(new UserAction(CommonsCore.getResourceString(R.string.create_client_full), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                // Creation needs a name or an organisation; otherwise the unchecked-field popup is
                // shown and the form is left as it is.
                if(fieldChecked()) {
                    createClient();
                }else{
                    alertFieldUncheked();
                }

            }
        }).setTextSize(UserAction.TEXTSIZE.BIG));

        return actions;
    }

    @Override
    protected UserAction getHeaderUserAction() {
        // The back arrow in the header behaves like the system back key.
        UserAction action = new UserAction(R.drawable.back_arrow, CommonsCore.getResourceString(R.string.back), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction action, Context context, ViewGroup layout) {
                onBackPressed();
            }
        });
        action.setImageSize(UserAction.IMAGESIZE.SMALL);
        action.setTextSize(UserAction.TEXTSIZE.SMALL);
        return action;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without an output file in the capture intent, the camera app returns a small thumbnail
        // in the "data" extra, which is both displayed and kept for saving; a cancelled capture
        // leaves the previous photo in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if(extras != null) {
                Bitmap imageBitmap = (Bitmap) extras.get("data");
                clientPhoto.setImageBitmap(imageBitmap);
                clientPhotoBitmap = imageBitmap;
            }
        }else if(requestCode == 999){
            setResult(resultCode, data);
            finish();
            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initContent(ScrollView layout) {
        clientPhoto = (ImageView) layout.findViewById(R.id.client_photo);
        clientPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The capture request is sent only when some app can handle it; otherwise the
                // click does nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        });

        clientCateg = (Spinner) layout.findViewById(R.id.client_categ);
        // When nothing is found, an empty list is passed on, so the category spinner still
        // receives an adapter.
        MetaFront.getListOf(new LMBRequestListCallback<LMBClientCategorie>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBClientCategorie>(0));
            }

            @Override
            public void callback(List<LMBClientCategorie> list) {
                clientCateg.setPrompt("Catégorie");
                LMBAdvancedSpinnerAdapter adapter = new LMBAdvancedSpinnerAdapter("Catégorie", CommonsCore.getResourceString(R.string.unselect), list);
                clientCateg.setAdapter(adapter);
            }
        }, LMBClientCategorie.class);

        clientCivilite = (Spinner) layout.findViewById(R.id.client_civilite);
        MetaFront.getListOf(new LMBRequestListCallback<LMBCivilite>() {
            @Override
            public void callback(List<LMBCivilite> list) {
                clientCivilite.setPrompt("Civilite");
                LMBAdvancedSpinnerAdapter adapter = new LMBAdvancedSpinnerAdapter("Civilite", CommonsCore.getResourceString(R.string.unselect), list);
                clientCivilite.setAdapter(adapter);
            }
        }, LMBCivilite.class);
        clientNom = (EditText) layout.findViewById(R.id.client_nom);
        clientPrenom = (EditText) layout.findViewById(R.id.client_prenom);
        clientOrga = (EditText) layout.findViewById(R.id.client_orga);

        clientOrgaMore = (ImageView) layout.findViewById(R.id.client_orga_more);
        clientOrgaMoreContainer = (LinearLayout) layout.findViewById(R.id.client_orga_more_container);
        clientOrgtype = (Spinner) layout.findViewById(R.id.client_orgtype);
        MetaFront.getListOf(new LMBRequestListCallback<LMBFormeJuridique>() {
            @Override
            public void callback(List<LMBFormeJuridique> list) {
                clientOrgtype.setPrompt("Type d'organisation");
                // Legal forms are sorted by their lowercased text, so case does not change the
                // order: "SAS" and "sarl" compare as "sas" and "sarl", putting "sarl" first.
                Collections.sort(list, new Comparator<LMBFormeJuridique>() {
                    @Override
                    public int compare(LMBFormeJuridique o1, LMBFormeJuridique o2) {
                        return StringUtils.lowerCase(o1.toString()).compareTo(StringUtils.lowerCase(o2.toString()));
                    }
                });
                LMBAdvancedSpinnerAdapter adapter = new LMBAdvancedSpinnerAdapter("Type d'organisation", CommonsCore.getResourceString(R.string.unselect), list);
                clientOrgtype.setAdapter(adapter);
            }
        }, LMBFormeJuridique.class);
        clientSiret = (EditText) layout.findViewById(R.id.client_siret);
        clientTel1 = (EditText) layout.findViewById(R.id.client_tel1);

        clientTelMore = (ImageView) layout.findViewById(R.id.client_tel_more);
        clientTelMoreContainer = (LinearLayout) layout.findViewById(R.id.client_tel_more_container);
        clientTel2 = (EditText) layout.findViewById(R.id.client_tel2);
        clientMail = (EditText) layout.findViewById(R.id.client_mail);
        clientAddress = (EditText) layout.findViewById(R.id.client_address);
        clientPostalCode = (EditText) layout.findViewById(R.id.client_cp);
        clientCity = (AutoCompleteTextView) layout.findViewById(R.id.client_ville);
        clientPays = (Spinner) layout.findViewById(R.id.client_pays);
        clientEtat = (Spinner) layout.findViewById(R.id.client_etat);

        MetaFront.getListOf(new LMBRequestListCallback<LMBPays>() {
            @Override
            public void callback(List<LMBPays> list) {
                clientPays.setPrompt("Pays");
                LMBSpinnerAdapterNicer etatSpinnerAdapter = new LMBSpinnerAdapterNicer("Pays", list.toArray());
                clientPays.setAdapter(etatSpinnerAdapter);
                // Once the adapter is set, position 77 of the country list is selected.
                clientPays.setSelection(77);
            }
        }, LMBPays.class);

        clientPays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only LMBPays items are handled; a country whose use_etats flag is 1 loads and
                // shows the state list, and any other country hides it.
                Object paysSelect = clientPays.getItemAtPosition(pos);
                if (paysSelect instanceof LMBPays) {
                    LMBPays pays = (LMBPays) paysSelect;
                    if (hasEtat(pays)) {
                        loadEtat(pays);
                    } else {
                        hideEtats();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts with an empty adapter so the state spinner has something to draw before any
        // country with states is chosen.
        clientEtat.setPrompt("Etat");
        LMBSpinnerAdapterNicer etatSpinnerAdapter = new LMBSpinnerAdapterNicer("Etat", new Object[0]);
        clientEtat.setAdapter(etatSpinnerAdapter);

        clientCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The lookup runs only when the city gains focus while still blank and the postal
                // code has exactly five characters; for example, postal code 12345 queries
                // villes.code_postal='12345'.
                if(hasFocus) {
                    String value = clientCity.getText().toString();
                    if (!StringUtils.isNotBlank(value)) {
                        value = clientPostalCode.getText().toString();
                        if (StringUtils.isNotBlank(value)) {
                            if(value.length() == 5) {
                                // Quotes are doubled so the postal code stays a plain SQL literal
                                String where = "villes.code_postal='" + value.replace("'", "''") + "'";

                                MetaFront.getListOf(new LMBRequestListCallback<LMBVille>() {
                                    @Override
                                    public void callback(List<LMBVille> list) {
                                        ArrayAdapter<Object> cityAdapter = new ArrayAdapter<Object>(CreateClient.this, R.layout.list_dropdown, list.toArray());
                                        // A threshold of 0 lets the dropdown show the matching
                                        // cities at once, without any typing.
                                        clientCity.setThreshold(0);
                                        clientCity.setAdapter(cityAdapter);
                                        clientCity.showDropDown();
                                    }
                                }, LMBVille.class, where);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Each of the eleven text keys is written even when its field is empty; the five choice lists
     * add an id only when their selected item is of the expected model type.
     */
    protected HashMap<String,Object> getParams_2(){
        HashMap<String,Object> params = new HashMap<>(0);
        String nom = clientNom.getText().toString();
        String prenom = clientPrenom.getText().toString();
        // Last name first, joined by one space: nom "A" and prenom "B" give "A B"; two empty
        // fields give a single space.
        String nomComplet = nom + ' ' + prenom;
        String orga = clientOrga.getText().toString();
        String siret = clientSiret.getText().toString();
        String tel1= clientTel1.getText().toString();
        String tel2= clientTel2.getText().toString();
        String mail = clientMail.getText().toString();
        String address = clientAddress.getText().toString();
        String cp = clientPostalCode.getText().toString();
        String city = clientCity.getText().toString();
        params.put("nom_complet", nomComplet);
        params.put("nom", nom);
        params.put("prenom", prenom);
        params.put("organisation_complet", orga);
        params.put("siret", siret);
        params.put("tel1", tel1);
        params.put("tel2", tel2);
        params.put("mail", mail);
        params.put("adresse", address);
        params.put("cp", cp);
        params.put("ville", city);

        // INVALID_POSITION means nothing is selected; otherwise the item is read from the adapter,
        // and only an LMBClientCategorie contributes its key value.
        int clientCategIndex = clientCateg.getSelectedItemPosition();
        if(clientCategIndex != AdapterView.INVALID_POSITION){
            Object clientCateg = this.clientCateg.getAdapter().getItem(clientCategIndex);
            if(clientCateg instanceof  LMBClientCategorie){
                params.put("id_client_categorie", ((LMBClientCategorie) clientCateg).getKeyValue());
            }
        }
        int clientCivIndex = clientCivilite.getSelectedItemPosition();
        if(clientCivIndex != AdapterView.INVALID_POSITION){
            Object civ = clientCivilite.getAdapter().getItem(clientCivIndex);
            if(civ instanceof  LMBCivilite){
                params.put("id_civilite", ((LMBCivilite) civ).getKeyValue());
            }
        }
        int clientOrgTypeIndex = clientOrgtype.getSelectedItemPosition();
        if(clientOrgTypeIndex != AdapterView.INVALID_POSITION){
            Object orgType = clientOrgtype.getAdapter().getItem(clientOrgTypeIndex);
            if(orgType instanceof  LMBFormeJuridique){
                params.put("id_forme_juridique", ((LMBFormeJuridique) orgType).getKeyValue());
            }
        }
        int clientPaysIndex = clientPays.getSelectedItemPosition();
        if(clientPaysIndex != AdapterView.INVALID_POSITION){
            Object pays = clientPays.getAdapter().getItem(clientPaysIndex);
            if(pays instanceof  LMBPays){
                params.put("id_pays", ((LMBPays) pays).getKeyValue());
            }
        }
        // The state id is read even when the state spinner is hidden, from whatever adapter it
        // currently holds.
        int clientEtatIndex = clientEtat.getSelectedItemPosition();
        if(clientEtatIndex != AdapterView.INVALID_POSITION){
            Object paysEtat = clientEtat.getAdapter().getItem(clientEtatIndex);
            if(paysEtat instanceof  LMBPaysEtat){
                params.put("id_etat", ((LMBPaysEtat) paysEtat).getKeyValue());
            }
        }
        return params;
    }

    private static boolean hasEtat(LMBPays pays) {
        // Only the value 1 counts as using states; 0 or any other number leads the country
        // listener to hide the state spinner.
        return pays.getDataAsInt("use_etats") == 1;
    }

    /**
     * Shows the state spinner right away; its adapter is replaced by the state list, built with
     * the unselect label, when the callback delivers that list.
     */
    private void loadEtat(LMBPays pays) {
        MetaFront.getListOf(new LMBRequestListCallback<LMBPaysEtat>() {
            @Override
            public void callback(List<LMBPaysEtat> list) {
                clientEtat.setPrompt("Etat");
                LMBAdvancedSpinnerAdapter adapter = new LMBAdvancedSpinnerAdapter("Etat", CommonsCore.getResourceString(R.string.unselect), list);
                clientEtat.setAdapter(adapter);
            }
        }, LMBPaysEtat.class);
        clientEtat.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the spinner; its adapter and selection are left in place.
     */
    private void hideEtats() {
        clientEtat.setVisibility(View.GONE);
    }

}
