/*
 * Screen for creating or editing a customer record, in a private-person or professional variant.
 * initAction reads the launching intent's extras: an empty or absent "type" means editing the
 * parcelled "selected_client", while "pro" or "particulier" starts a new client. initContent then
 * wires the photo, form blocks, text fields, spinners and, when editing, the archive link. Saving
 * copies the widgets into the shared client object, persists it through ModelSaver, stores any
 * photo, sets an activity result code and finishes. Fields set during setup (client, isPro,
 * isUpdate, the widgets) are read by every later save and callback.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.LMBVille;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.ui.spinners.LMBPhoneSpinnerAdapter;
import fr.zalritia.core.ui.typeface.TypefaceTextView;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneChoixPhotoPopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;
import fr.zalritia.rovercash.tablet.ui.graphicDisplay.ClientPhotoDisplayer;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PCreateClient extends LMBPhoneActivity {

    /**
     * Request code for picking an existing image; onActivityResult handles it the same way as a
     * camera capture.
     */
    public static final int SELECT_PICTURE = 0 ;
    public static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * True when editing an existing client, false when creating; decides which fields are
     * prefilled and whether the archive link appears.
     */
    private boolean isUpdate;
    /**
     * Chooses the professional form (organisation and contact blocks) over the private-person
     * form, in both layout and saving.
     */
    private boolean isPro;

    private LayoutInflater inflater;
    /**
     * Holds this same instance so anonymous listeners can pass it where an activity is expected.
     */
    private PCreateClient activity;

    private ClientPhotoDisplayer photoDisplayer;
    private PhoneChoixPhotoPopup popupPhoto;

    private LinearLayout mainLayout,
            photoContainer,
            clientIdentiteLayout,
            clientOrganisationLayout,
            clientContactLayout,
            clientCoordLayout,
            clientAdresseLayout;

    private EditText client_nom,
            client_prenom,
            client_adresse,
            client_cp,
            client_nom_contact,
            client_prenom_contact,
            client_nomOrga,
            client_siret,
            client_tel1,
            client_tel2,
            client_mail;

    private AutoCompleteTextView client_ville;


    private Spinner clientCivilite,
            clientCategOrga,
            clientCateg,
            clientCiviliteContact,
            clientTypeOrga,
            clientPays;

    private TypefaceTextView clientAjoutPhoto;
    private LMBClient client;
    /**
     * Photo to store with the client: the image already on the device when editing, or the one
     * just picked or taken; saveClient writes it only when non-null.
     */
    private Bitmap photoBitmap;
    private TextView client_archiver;
    /**
     * Result codes returned to the calling screen; the archive path always reports
     * RESULT_CLIENT_DELETED, whether it archived or restored the client.
     */
    public static final int RESULT_CLIENT_NOT_CREATED = 100;
    public static final int RESULT_CLIENT_CREATED = 101;
    public static final int RESULT_CLIENT_UPDATED = 102;
    public static final int RESULT_CLIENT_DELETED = 103;

    /**
     * Opens a new photo-choice popup on each click and keeps it in popupPhoto so displayImageTaken
     * can hide it after a result arrives.
     */
    private View.OnClickListener OnClickAjoutPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popupPhoto = new PhoneChoixPhotoPopup(activity);
            popupPhoto.show();
        }
    };

    /**
     * Asks for confirmation before toggling the active flag, with the wording picked from the
     * current state: an inactive client gets the unarchive prompt. Only a "yes" answer calls
     * archiverClient.
     */
    private View.OnClickListener OnClickArchiver = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String labelArchiver = CommonsCore.getResourceString(R.string.p_confirm_archiv);
            if (!client.isActif()) {
                labelArchiver = CommonsCore.getResourceString(R.string.p_confirm_unarchiv);
            }


            final PhoneYesNoPopup popupArchivage = new PhoneYesNoPopup(PCreateClient.this, labelArchiver);
            popupArchivage.setCancelable(Boolean.FALSE);
            popupArchivage.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    if (yes) {
                        archiverClient();
                    }
                }
            });
            popupArchivage.show();


        }
    };

    /**
     * Save button in the footer; runs the required-field check before any write.
     */
    private View.OnClickListener OnClickEnregistrer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            validateClient();
        }
    };


    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.new_client);
    }


    /**
     * Inflates the form and runs initAction before returning, so the fields are already filled
     * when the view is attached. The footer is hidden here and shown again only by initContent, so
     * with no extras it stays hidden and the form is left unwired.
     */
    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_create_client, container, false);
        this.inflater = inflater;
        this.activity = this;

        hideFooter();

        setHeaderOnBackArrow();

        hideHeaderImgRight();

        initAction();

        return mainLayout;

    }

    /**
     * Picks edit or create mode from the intent extras, then fills the form through initContent;
     * with null extras nothing beyond the header setup happens.
     */
    private void initAction() {
        Bundle bundle = getIntent().getExtras();

        // bundle.getString("type", "") turns a missing "type" into "", so extras without a type
        // also select edit mode.
        if (bundle == null) {
            // RIEN
        } else if ("".equals(bundle.getString("type", ""))) {
            //MODIFICATION D' UN CLIENT !

            isUpdate = true;
            setActivityTitle(CommonsCore.getResourceString(R.string.edit_client_title));

            // Edit mode expects the client under "selected_client"; the pro check just below reads
            // it straight away.
            client = bundle.getParcelable("selected_client");

            // The client's contact type is compared with a localised "professional" resource
            // string, so isPro depends on that text matching exactly.
            if (CommonsCore.getResourceString(R.string.professionnal_lower_case).equals(client.getTypeContact())) {
                isPro = true;
            } else {
                isPro = false;
            }

            // Retire le focus du champ à autocomplétion
            LinearLayout myLayout = (LinearLayout) mainLayout.findViewById(R.id.client_base_layout);
            // Moving focus to the base layout keeps the city field from getting it first, which
            // would fire its lookup listener on opening.
            myLayout.requestFocus();

            initContent();

        } else {
            //CRATION D'UN CLIENT !

            isUpdate = false;
            setActivityTitle(CommonsCore.getResourceString(R.string.new_client));

            client = new LMBClient();
            // A type other than "pro" or "particulier" leaves isPro false and calls neither setter
            // on the new client.
            if ("pro".equals(bundle.getString("type"))) {
                isPro = true;
                client.setPro();
            } else if ("particulier".equals(bundle.getString("type"))) {
                isPro = false;
                client.setParticular();
            }

            initContent();

        }

    }


    /**
     * Order matters: initLayouts depends on isPro, and initChampsTxt must bind the text fields
     * before initSpinners and any save reads them. The footer save button is wired last.
     */
    private void initContent() {

        initPhoto();
        initLayouts();
        initChampsTxt();
        initSpinners();

        if (isUpdate) {
            initArchivage();
        }

        initFooterTextAndListener(CommonsCore.getResourceString(R.string.save), OnClickEnregistrer);
        showFooter();
    }

    /**
     * Only reached when editing; reveals the archive link and relabels it "unarchive" for an
     * inactive client.
     */
    private void initArchivage() {
        client_archiver = mainLayout.findViewById(R.id.p_client_archiver);
        client_archiver.setVisibility(View.VISIBLE);
        client_archiver.setOnClickListener(OnClickArchiver);
        if (!client.isActif()) {
            client_archiver.setText(CommonsCore.getResourceString(R.string.desarchiver));
        }
    }

    private void initPhoto() {

        photoContainer = (LinearLayout) mainLayout.findViewById(R.id.client_photo);
        clientAjoutPhoto = (TypefaceTextView) mainLayout.findViewById(R.id.client_ajout_photo);
        clientAjoutPhoto.setOnClickListener(OnClickAjoutPhoto);

        if (isUpdate) {
            initPhotoUpdate();

        } else {
            initPhotoCreate();
        }
    }

    /**
     * Loads the image stored on the device for this client and shows it; the button text changes
     * to "change picture" only when one was found.
     */
    private void initPhotoUpdate() {

        photoBitmap = ImageClientUtils.getImageFromDevice(client);

        photoDisplayer = new ClientPhotoDisplayer(client, photoContainer, getBaseContext(), photoBitmap);
        photoDisplayer.createView();
        if (photoBitmap != null) {
            clientAjoutPhoto.setText(CommonsCore.getResourceString(R.string.change_picture));
        }

    }

    /**
     * Both branches build the same displayer; the pro and private variants do not differ here.
     */
    private void initPhotoCreate() {

        if (isPro) {
            photoDisplayer = new ClientPhotoDisplayer(client, photoContainer, getBaseContext(), photoBitmap);
            photoDisplayer.createView();

        } else {
            photoDisplayer = new ClientPhotoDisplayer(client, photoContainer, getBaseContext(), photoBitmap);
            photoDisplayer.createView();
        }

    }

    /**
     * Professional clients hide the identity block and show organisation and contact; private
     * clients do the reverse. Contact details and address show in both modes.
     */
    private void initLayouts() {
        clientIdentiteLayout = (LinearLayout) mainLayout.findViewById(R.id.client_identity_block_layout);
        clientOrganisationLayout = (LinearLayout) mainLayout.findViewById(R.id.client_organisation_layout);
        clientContactLayout = (LinearLayout) mainLayout.findViewById(R.id.client_contact_layout);
        clientCoordLayout = (LinearLayout) mainLayout.findViewById(R.id.client_coord__layout);
        clientAdresseLayout = (LinearLayout) mainLayout.findViewById(R.id.client_adresse_layout);

        if (isPro) {
            clientIdentiteLayout.setVisibility(View.GONE);
            clientOrganisationLayout.setVisibility(View.VISIBLE);
            clientContactLayout.setVisibility(View.VISIBLE);
            clientCoordLayout.setVisibility(View.VISIBLE);
            clientAdresseLayout.setVisibility(View.VISIBLE);

        } else {
            clientIdentiteLayout.setVisibility(View.VISIBLE);
            clientOrganisationLayout.setVisibility(View.GONE);
            clientContactLayout.setVisibility(View.GONE);
            clientCoordLayout.setVisibility(View.VISIBLE);
            clientAdresseLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds every text field whatever the mode, since saveClient reads the shared fields and the
     * mode-specific save reads its own set.
     */
    private void initChampsTxt() {

        //PARTICULIER
        client_nom = (EditText) mainLayout.findViewById(R.id.client_nom);
        client_prenom = (EditText) mainLayout.findViewById(R.id.client_prenom);

        client_tel1 = (EditText) mainLayout.findViewById(R.id.client_tel1);
        client_tel2 = (EditText) mainLayout.findViewById(R.id.client_tel2);
        client_mail = (EditText) mainLayout.findViewById(R.id.client_mail);
        client_adresse = (EditText) mainLayout.findViewById(R.id.client_adresse);
        client_cp = (EditText) mainLayout.findViewById(R.id.client_cp);
        client_ville = (AutoCompleteTextView) mainLayout.findViewById(R.id.client_ville);

        //PRO
        client_nomOrga = (EditText) mainLayout.findViewById(R.id.client_nomOrga);
        client_siret = (EditText) mainLayout.findViewById(R.id.client_siret);
        client_nom_contact = (EditText) mainLayout.findViewById(R.id.client_nom_contact);
        client_prenom_contact = (EditText) mainLayout.findViewById(R.id.client_prenom_contact);


        // In edit mode a blank stored surname falls back to the full name in the surname field.
        // The same surname and first name also go into the pro contact fields; only one pair is
        // visible.
        if (isUpdate) {
            //Remplissage des champs avec les valeurs du client

            if (!client.getNom().isEmpty()) {
                client_nom.setText(client.getNom());
            } else {
                client_nom.setText(client.getNomComplet());
            }
            client_prenom.setText(client.getPrenom());
            client_tel1.setText(client.getTel1());
            client_tel2.setText(client.getTel2());
            client_mail.setText(client.getMail());
            client_adresse.setText(client.getAdresse());
            client_cp.setText(client.getCodePostal());
            client_ville.setText(client.getVille());
            client_nomOrga.setText(client.getNomOrganisation());
            client_siret.setText(client.getSiret());
            client_nom_contact.setText(client.getNom());
            client_prenom_contact.setText(client.getPrenom());

        }

        // City suggestions load lazily: on gaining focus, the lookup runs only if the city is
        // still blank.
        client_ville.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    if(StringUtils.isBlank(client_ville.getText().toString())){
                        String cp = client_cp.getText().toString();
                        // Lookup needs a five-character postal code; "7500" or an empty field
                        // skips it.
                        if(StringUtils.isNotBlank(cp) && cp.length() == 5){
                            // Single quotes are doubled before going into the SQL text, so a code
                            // like 12'45 becomes villes.code_postal='12''45'.
                            String whereClause = "villes.code_postal='"+cp.replace("'", "''")+"'";
                            MetaFront.getListOf(new LMBRequestListCallback<LMBVille>() {
                                @Override
                                public void callback(List<LMBVille> result) {
                                    // Threshold 0 lets the dropdown open with no text typed, so
                                    // all cities for that postal code are listed at once.
                                    ArrayAdapter<Object> cityAdapter = new ArrayAdapter(PCreateClient.this, R.layout.list_dropdown, result.toArray());
                                    client_ville.setThreshold(0);
                                    client_ville.setAdapter(cityAdapter);
                                    client_ville.showDropDown();
                                }
                            }, LMBVille.class,whereClause);
                        }

                    }
                }
            }
        });

    }

    private void initSpinners() {

        // CREATION DE TOUS LES SPINNERS :

        clientCateg = (Spinner) mainLayout.findViewById(R.id.client_categ);
        clientCategOrga = (Spinner) mainLayout.findViewById(R.id.client_categ_orga);
        clientCivilite = (Spinner) mainLayout.findViewById(R.id.client_civilite);
        clientCiviliteContact = (Spinner) mainLayout.findViewById(R.id.client_civilite_contact);
        clientTypeOrga = (Spinner) mainLayout.findViewById(R.id.client_type_orga);


        initSpinnerPays();
        if (isPro) {
            initSpinnersPro();
        } else {
            initSpinnersParticular();
        }

    }

    /**
     * Fills the country spinner with every stored country under a prompt text. When editing, the
     * client's country is selected by matching its toString in the adapter; an id of -1 means no
     * country and leaves the default.
     */
    private void initSpinnerPays() {

        clientPays = (Spinner) mainLayout.findViewById(R.id.client_pays);
        List<LMBPays> lstPays = UIFront.getListOf(new LMBSimpleSelect(LMBPays.class));
        String defautTxtLstPays = CommonsCore.getResourceString(R.string.client_pays_maj);
        LMBPhoneSpinnerAdapter adapterLstPays = new LMBPhoneSpinnerAdapter(defautTxtLstPays, lstPays.toArray());
        clientPays.setAdapter(adapterLstPays);

        if (isUpdate) {
            if (client.getIdPays() != -1) {
                LMBPays paysClient = (LMBPays) UIFront.getById(new LMBSimpleSelectById(LMBPays.class, client.getIdPays()));
                clientPays.setSelection(adapterLstPays.getPosition(paysClient.toString()));
            }
        } else {
            // New clients start on fixed adapter position 77 rather than on the prompt row.
            clientPays.setSelection(77);
        }
    }

    /**
     * Builds the professional spinners: category, contact title and legal form. Each comes from a
     * full table read with a prompt text.
     */
    private void initSpinnersPro() {

        // RECUPERATION DES VALEURS :
        List<LMBClientCategorie> categs = UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class));
        String defautTxtCateg = CommonsCore.getResourceString(R.string.client_categorie);
        LMBPhoneSpinnerAdapter adapterCategOrga = new LMBPhoneSpinnerAdapter(defautTxtCateg, categs.toArray());
        clientCategOrga.setAdapter(adapterCategOrga);


        List<LMBCivilite> clientCivs = UIFront.getListOf(new LMBSimpleSelect(LMBCivilite.class));
        String defautTxtCivilite = CommonsCore.getResourceString(R.string.hint_civ);
        LMBPhoneSpinnerAdapter adapterCiviliteContact = new LMBPhoneSpinnerAdapter(defautTxtCivilite, clientCivs.toArray());
        clientCiviliteContact.setAdapter(adapterCiviliteContact);

        List<LMBFormeJuridique> typesOrga = UIFront.getListOf(new LMBSimpleSelect(LMBFormeJuridique.class));
        String defautTxtTypeOrga = CommonsCore.getResourceString(R.string.client_org_type);
        LMBPhoneSpinnerAdapter adapterTypesOrga = new LMBPhoneSpinnerAdapter(defautTxtTypeOrga, typesOrga.toArray());
        clientTypeOrga.setAdapter(adapterTypesOrga);

        // Mise à jour des valeurs des spinners s'il s'agit d'un modif de client  :
        if (isUpdate) {

            // For each id other than -1, the record is loaded by id and its label is looked up in
            // the adapter. Categories match on getLib(), titles and legal forms on toString().
            if (client.getIdClientCateg() != -1) {
                LMBClientCategorie categClient = (LMBClientCategorie) UIFront.getById(new LMBSimpleSelectById(LMBClientCategorie.class, client.getIdClientCateg()));
                int spinnerPosition = adapterCategOrga.getPosition(categClient.getLib());
                clientCategOrga.setSelection(spinnerPosition);
            }

            if (client.getIdCivilite() != -1) {
                LMBCivilite civiliteClientContact = (LMBCivilite) UIFront.getById(new LMBSimpleSelectById(LMBCivilite.class, client.getIdCivilite()));
                int spinnerPosition = adapterCiviliteContact.getPosition(civiliteClientContact.toString());
                clientCiviliteContact.setSelection(spinnerPosition);
            }

            if (client.getIdFormeJuridique() != -1) {
                LMBFormeJuridique typeOrgaClient = (LMBFormeJuridique) UIFront.getById(new LMBSimpleSelectById(LMBFormeJuridique.class, client.getIdFormeJuridique()));
                int spinnerPosition = adapterTypesOrga.getPosition(typeOrgaClient.toString());
                clientTypeOrga.setSelection(spinnerPosition);
            }
        }
    }

    /**
     * Private-person counterpart of initSpinnersPro, limited to category and title, with the same
     * -1 checks and label matching when editing.
     */
    private void initSpinnersParticular() {

        // RECUPERATION DES VALEURS :
        List<LMBClientCategorie> categs = UIFront.getListOf(new LMBSimpleSelect(LMBClientCategorie.class));
        String defautTxtCateg = CommonsCore.getResourceString(R.string.client_categorie);
        LMBPhoneSpinnerAdapter adapterCateg = new LMBPhoneSpinnerAdapter(defautTxtCateg, categs.toArray());
        clientCateg.setAdapter(adapterCateg);

        List<LMBCivilite> clientCivs = UIFront.getListOf(new LMBSimpleSelect(LMBCivilite.class));
        String defautTxtCivilite = CommonsCore.getResourceString(R.string.hint_civ);
        LMBPhoneSpinnerAdapter adapterCivilite = new LMBPhoneSpinnerAdapter(defautTxtCivilite, clientCivs.toArray());
        clientCivilite.setAdapter(adapterCivilite);

        // Mise à jour des valeurs des spinners s'il s'agit d'un modif de client  :

        if (isUpdate) {

            if (client.getIdClientCateg() != -1) {
                LMBClientCategorie categClient = (LMBClientCategorie) UIFront.getById(new LMBSimpleSelectById(LMBClientCategorie.class, client.getIdClientCateg()));
                int spinnerPosition = adapterCateg.getPosition(categClient.getLib());
                clientCateg.setSelection(spinnerPosition);
            }

            if (client.getIdCivilite() != -1) {
                LMBCivilite civiliteClient = (LMBCivilite) UIFront.getById(new LMBSimpleSelectById(LMBCivilite.class, client.getIdCivilite()));
                int spinnerPosition = adapterCivilite.getPosition(civiliteClient.toString());
                clientCivilite.setSelection(spinnerPosition);
            }

        }

    }

    /**
     * Flips the active flag, then saves through saveClient, which already sets a result and
     * finishes. The result is then replaced with RESULT_CLIENT_DELETED.
     */
    private void archiverClient() {
        if (!client.isActif()) {
            client.setActif(true);
        } else {
            client.setActif(false);
        }
        // saveClient forces the flag to false under the demo profile, so the message below reads
        // the flag after saving: unarchiving in demo still reports "archived".
        saveClient();
        if(client.isActif()) {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_unarchived));
        } else {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_archived));
        }
        setResult(RESULT_CLIENT_DELETED, getIntent());
        finish();
    }

    /**
     * Both request codes lead to the same display. Cancelled results are ignored, and a failed
     * image load is printed and dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode == RESULT_OK) {
                if (requestCode == SELECT_PICTURE) {
                    displayImageTaken(data);
                } else if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){
                    displayImageTaken(data);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the returned URI through MediaStore into photoBitmap and rebuilds the displayer with
     * it, then hides the popup. This relies on popupPhoto having been set by the add-photo click
     * before the picker opened.
     */
    private void displayImageTaken(Intent data) throws IOException {
        Uri selectedImageUri = data.getData();
        photoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

        photoDisplayer = new ClientPhotoDisplayer(client, photoContainer, this, photoBitmap);
        photoDisplayer.createView();

        clientAjoutPhoto.setText(CommonsCore.getResourceString(R.string.change_picture));

        popupPhoto.hide();
    }

    /**
     * Copies the common fields, then the mode-specific ones, into client; sets the active flag,
     * persists and finishes. A saving failure is only printed: no result is set and the screen
     * stays open.
     */
    private LMBClient saveClient() {

        try {
            // Position 0 is treated as no choice, so an untouched spinner keeps the client's
            // previous id; the same rule holds in both mode-specific saves.
            if (clientPays.getSelectedItemPosition() != 0) {
                LMBPays paysClient = (LMBPays) clientPays.getItemAtPosition(clientPays.getSelectedItemPosition());
                client.setIdPays(paysClient.getKeyValue());
            }

            client.setTel1(client_tel1.getText().toString());
            client.setTel2(client_tel2.getText().toString());
            client.setMail(client_mail.getText().toString());
            client.setAdresse(client_adresse.getText().toString());
            client.setCodePostal(client_cp.getText().toString());
            client.setVille(client_ville.getText().toString());

            if (isPro) {
                saveClientPro();
            } else {
                saveClientParticular();
            }
            // Under the demo profile every save marks the client inactive. Otherwise only new
            // clients are set active, so an archive toggle made just before this survives when
            // editing.
            if (RoverCashProfile.DEMO_PROFILE.equals(RoverCashConfig.Profiles.getActiveProfile())) {
                client.setActif(false);
            } else {
                if (!isUpdate) client.setActif(true);
            }

            // The image is written after the model is saved, under a file name derived from the
            // client.
            ModelSaver.save(client);
            if(photoBitmap != null) ImageClientUtils.saveImageToExternalStorage(photoBitmap, ImageClientUtils.getImageFileName(client));
            // Only a real creation outside the demo profile attaches the client to the current
            // document and reports CREATED. Edits, and creations under the demo profile, report
            // UPDATED.
            if (!isUpdate && RoverCashConfig.Profiles.getActiveProfile() != RoverCashProfile.DEMO_PROFILE) {
                LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
                document.setClient(client);
                setResult(RESULT_CLIENT_CREATED);
            } else {
                setResult(RESULT_CLIENT_UPDATED);
            }

            finish();
        } catch (LMBSavingException e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Contact title, contact names, legal form, category, SIRET and organisation name come from
     * the pro widgets. The organisation name is also stored as the full organisation label.
     */
    private void saveClientPro() {

        if (clientCiviliteContact.getSelectedItemPosition() != 0) {
            LMBCivilite civiliteClientContact = (LMBCivilite) clientCiviliteContact.getItemAtPosition(clientCiviliteContact.getSelectedItemPosition());
            client.setIdCivilite(civiliteClientContact.getKeyValue());
        }

        // This check compares the fields with the stored names, so it has to run before setNom and
        // setPrenom overwrite them. Example: stored N/P, fields N/Q gives full name "N Q". New
        // clients skip this rebuild.
        if (isUpdate && (!client_nom_contact.getText().toString().equals(client.getNom()) || !client_prenom_contact.getText().toString().equals(client.getPrenom())))
            //Le nom complet n'est reconstruit que si le nom ou le prénom a changé :
            client.setNomComplet(client_nom_contact.getText().toString() + " " + client_prenom_contact.getText().toString());

        // Contact names go into the same name fields as a private client's names.
        client.setNom(client_nom_contact.getText().toString());
        client.setPrenom(client_prenom_contact.getText().toString());

        if (clientTypeOrga.getSelectedItemPosition() != 0) {
            LMBFormeJuridique typeOrgaCLient = (LMBFormeJuridique) clientTypeOrga.getItemAtPosition(clientTypeOrga.getSelectedItemPosition());
            client.setIdFormeJuridique(typeOrgaCLient.getKeyValue());
        }
        if (clientCategOrga.getSelectedItemPosition() != 0) {
            LMBClientCategorie categClient = (LMBClientCategorie) clientCategOrga.getItemAtPosition(clientCategOrga.getSelectedItemPosition());
            client.setIdClientCateg(categClient.getKeyValue());
        }

        client.setSiret(client_siret.getText().toString());
        client.setNomOrganisation(client_nomOrga.getText().toString());
        client.setOrganisationComplet(client_nomOrga.getText().toString());

    }

    /**
     * Title and category are copied only when a real row is chosen, then the names are written
     * with the same full-name rule as the pro save.
     */
    private void saveClientParticular() {

        if (clientCivilite.getSelectedItemPosition() != 0) {
            LMBCivilite civiliteClient = (LMBCivilite) clientCivilite.getItemAtPosition(clientCivilite.getSelectedItemPosition());
            client.setIdCivilite(civiliteClient.getKeyValue());
        }

        if (clientCateg.getSelectedItemPosition() != 0) {
            LMBClientCategorie categClient = (LMBClientCategorie) clientCateg.getItemAtPosition(clientCateg.getSelectedItemPosition());
            client.setIdClientCateg(categClient.getKeyValue());
        }

        // Example: stored X/Y, edited to X/Z, gives full name "X Z"; with no change the stored
        // full name is kept.
        if (isUpdate && (!client_nom.getText().toString().equals(client.getNom()) || !client_prenom.getText().toString().equals(client.getPrenom())))
            //Le nom complet n'est reconstruit que si le nom ou le prénom a changé :
            client.setNomComplet(client_nom.getText().toString() + " " + client_prenom.getText());

        client.setNom(client_nom.getText().toString());
        client.setPrenom(client_prenom.getText().toString());

    }

    /**
     * Nothing is written unless the required name is filled; otherwise an error popup explains
     * which field is empty.
     */
    private void validateClient() {

        if (necessaryFieldsHaveBeenKeyed()) {
            saveClient();
        } else {
            displayMissingField();
        }
    }

    /**
     * A professional client needs an organisation name, a private one a surname. Only emptiness is
     * checked, so a single space passes.
     */
    private boolean necessaryFieldsHaveBeenKeyed() {

        if (isPro) {
            if (client_nomOrga.getText().toString().isEmpty()) {
                return Boolean.FALSE;
            }
        } else {
            if (client_nom.getText().toString().isEmpty()) {
                return Boolean.FALSE;

            }
        }
        return Boolean.TRUE;
    }

    /**
     * Repeats the required-field tests to choose the matching error text. If neither test holds,
     * nothing is shown.
     */
    private void displayMissingField() {

        if (isPro && client_nomOrga.getText().toString().isEmpty()) {
            PhoneMessagePopup popup = new PhoneMessagePopup(PCreateClient.this,
                    CommonsCore.getResourceString(R.string.header_popup_erreur),
                    CommonsCore.getResourceString(R.string.champ_nom_organistion_vide),
                    CommonsCore.getResourceString(R.string.bouton_corriger),
                    Boolean.FALSE);
            popup.show();
        } else if (!isPro && client_nom.getText().toString().isEmpty()) {
            PhoneMessagePopup popup = new PhoneMessagePopup(PCreateClient.this,
                    CommonsCore.getResourceString(R.string.header_popup_erreur),
                    CommonsCore.getResourceString(R.string.champ_nom_vide),
                    CommonsCore.getResourceString(R.string.bouton_corriger),
                    Boolean.FALSE);
            popup.show();
        }
    }
}
