/*
 * Shows a form that creates, edits or archives a client record and returns the result to the
 * calling screen. getContentLayout checks the launch extras: if a client is passed in, the form
 * opens in edit mode at once; otherwise a popup asks for a private or professional client and
 * builds the form after that choice. initContent binds only the identity block that matches isPro,
 * plus the contact and address blocks, and every spinner is filled later by asynchronous
 * MetaFront.getListOf callbacks. On validation, getKeyedClientParams turns the visible fields into
 * a column-keyed map that createClient or updateClient saves; the activity then finishes with a
 * RESULT_CLIENT_* code and the client under RESULT_OK_CLIENT. The fields isPro, isUpdate, client,
 * id_client and photo are shared by every step and must be set before initContent runs.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.LMBPaysEtat;
import fr.zalritia.core.model.LMBVille;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.graphicDisplay.ImageViewRounded;
import fr.zalritia.rovercash.tablet.ui.persistency.FieldPersistency;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.RadioPopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CreateClient extends LMBTabletActivity {
    /**
     * Request codes that let onActivityResult tell a camera capture (REQUEST_IMAGE_CAPTURE) from a
     * gallery pick (REQUEST_LOAD_IMAGE); both are private to this screen.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 765;
    private static final int REQUEST_LOAD_IMAGE = 245;

    /**
     * Result codes passed to setResult on finish; in every case the saved or archived client
     * travels in the returned intent under RESULT_OK_CLIENT.
     */
    public static final int RESULT_CLIENT_CREATED = 785;
    public static final int RESULT_CLIENT_UPDATED = 156;
    public static final int RESULT_CLIENT_DELETED = 817;
    /**
     * Extra key for the client to edit; if the launch intent has any extras, getContentLayout
     * reads this key and switches to edit mode.
     */
    public static final String CLIENT_TO_UPDATE ="client_to_update";
    public static final String RESULT_OK_CLIENT ="result_ok_client";

    /**
     * Model lists kept from the most recent lookup callbacks; clientCategs is filled by whichever
     * identity block is built, and only one block is built per screen.
     */
    private List<LMBClientCategorie> clientCategs;
    private List<LMBCivilite> clientCivs;
    private List<LMBPays> clientPays;
    private List<LMBPaysEtat> clientEtats;
    private List<LMBFormeJuridique> clientOrgTypes;

    /**
     * Null in creation mode until validation succeeds; in edit mode it is the parcelled client,
     * and the form's values are merged into it on save or archive.
     */
    private LMBClient client;

    /**
     * Stays -1 in creation mode; the validate listener takes the create path only while it is -1,
     * and takes the update path otherwise.
     */
    private long id_client = -1;

    // components
    private LinearLayout mainLayout;
    private ScrollView scroller;
    private RelativeLayout photoContainer;
    private ImageViewRounded photoView;
    private ImageView photoCompany;
    private Spinner clientCateg;
    private Spinner clientCivilite;
    private EditText clientNom;
    private EditText clientPrenom;
    private Spinner companyCateg;
    private EditText companyName;
    private Spinner companyFormeJuridique;
    private EditText companySiret;
    private EditText tel1;
    private EditText tel2;
    private EditText mail;
    private EditText refInterne;
    private EditText adresse;
    private EditText codePostal;
    private AutoCompleteTextView ville;
    private Spinner paysSpinner;
    private Spinner etatSpinner;
    private View archiver;
    private View validate;
    private TextView takePicture;
    private View lineEtat;

    /**
     * Bitmap from the camera, the gallery or device storage; when it is non-null at save or
     * archive time it is written to external storage under the client's image file name.
     */
    private Bitmap photo;
    /**
     * Picks which identity block is shown, which fields getKeyedClientParams reads and which check
     * runs on validation; it must be set before initContent.
     */
    private boolean isPro;
    private boolean isUpdate;

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // The inflated layout is returned to the base class right away, even in creation mode,
        // where its fields are bound only after the kind-of-client popup is validated.
        mainLayout = (LinearLayout) inflater.inflate(R.layout.create_client_activity, container, false);
        scroller = (ScrollView) mainLayout.findViewById(R.id.main_client_scroll);
        hideMenuButton();
        // The top back control goes through the same leave confirmation as the hardware back key.
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToLeave();
            }
        });
        // Any extras at all are taken as an edit request: the client parcel is read and its key is
        // used at once, so a launch that sets other extras needs this key too.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            client = extras.getParcelable(CLIENT_TO_UPDATE);
            id_client = client.getKeyValue();
            isUpdate = true;
            // A particular client gets the private-person form and any other client gets the
            // company form.
            if(client.isParticular()) {
                isPro = false;
            } else {
                isPro = true;
            }
            initContent();
        } else {
            isUpdate = false;
            // In creation mode initContent runs only from the popup's validate callback, so the
            // form stays unbound until a choice is made.
            chooseKindOfClientToCreate();
        }

        return mainLayout;
    }

    /**
     * Offers two choices with ids 0 (private person) and 1 (professional); cancelling the popup
     * closes the activity without a result, and validating sets isPro from the id and builds the
     * form.
     */
    private void chooseKindOfClientToCreate() {
        RadioPopup popup = new RadioPopup(this, CommonsCore.getResourceString(R.string.choose_kind_of_client));
        popup.addSelectableItem(new Selectable() {
            @Override
            public long getId() {
                return 0;
            }

            @Override
            public String getLabel() {
                return CommonsCore.getResourceString(R.string.particular);
            }
        });
        popup.addSelectableItem(new Selectable() {
            @Override
            public long getId() {
                return 1;
            }

            @Override
            public String getLabel() {
                return CommonsCore.getResourceString(R.string.professionnal);
            }
        });
        // Preselects the first entry, so validating without touching anything creates a private
        // person.
        popup.setFirstItemSelected(true);
        popup.setOnCloseListener(new RadioPopup.OnPopupCancelledListener() {
            @Override
            public void onPopupCancelled() {
                finish();
            }
        });
        popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {
                if(item.getId() == 0){
                    isPro = false;
                } else {
                    isPro = true;
                }
                initContent();
            }
        });
        popup.show();

    }

    /**
     * Binds the shared controls and then the blocks; initPhoto must run after isPro is set,
     * because it picks the placeholder style by client type, and the hidden identity block's
     * fields are never bound.
     */
    private void initContent() {
        validate = mainLayout.findViewById(R.id.create_client_validate);
        archiver = mainLayout.findViewById(R.id.create_client_delete);

        validate.setOnClickListener(onClientValidated);
        archiver.setOnClickListener(onClientArchivate);
        photoView = (ImageViewRounded) mainLayout.findViewById(R.id.client_photo);
        takePicture = (TextView) mainLayout.findViewById(R.id.take_picture);
        photoContainer = (RelativeLayout) mainLayout.findViewById(R.id.photo_container);
        photoCompany = (ImageView) mainLayout.findViewById(R.id.photo_company);


        View clientId = mainLayout.findViewById(R.id.block_client_identity);
        View companyId = mainLayout.findViewById(R.id.block_company_identity);
        View clientCoord = mainLayout.findViewById(R.id.block_coord);
        View clientAdresse = mainLayout.findViewById(R.id.block_adresse);
        lineEtat = clientAdresse.findViewById(R.id.adresse_line_etat);


        initPhoto();
        // The archive button appears only when editing a client whose "actif" flag is true, so it
        // can never act on a client that was not yet saved.
        if(isUpdate && client.getDataAsBoolean("actif")){
            archiver.setVisibility(View.VISIBLE);
        } else {
            archiver.setVisibility(View.GONE);
        }

        if(isPro){
            clientId.setVisibility(View.GONE);
            initCompanyIdentity(companyId);
        } else {
            companyId.setVisibility(View.GONE);
            initClientIdentity(clientId);
        }
        initClientCoord(clientCoord);
        initClientAdresse(clientAdresse);
    }

    /**
     * Archives the edited client: on a Lite license the row is deleted from the active database;
     * otherwise the current form values are merged into the client, "actif" is set to false, the
     * photo is saved, the row is updated and an UPDATE event is queued when the active profile is
     * an LMBProfile. Both paths report RESULT_CLIENT_DELETED.
     */
    private View.OnClickListener onClientArchivate = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
                LMBQueryExecutor.deleteInActiveDatabase(client);

            } else {
                HashMap<String, Object> params = getKeyedClientParams();
                client.setDatas(params, false);
                client.setData("actif", false);
                if(photo != null){
                    ImageClientUtils.saveImageToExternalStorage(photo, ImageClientUtils.getImageFileName(client));
                }
                LMBQueryExecutor.updateInActiveDatabase(client, false);
                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                if (profile instanceof LMBProfile) {
                    LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, client);
                    MetaFront.queueSaveOperation(event);
                }
            }
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_archived));
            CreateClient.this.setResult(RESULT_CLIENT_DELETED, getIntent().putExtra(RESULT_OK_CLIENT, client));
            finish();
        }
    };

    /**
     * Hides the keyboard, runs the check that fits the client type and then creates or updates; a
     * failed check only shows the message popup and leaves the screen open.
     */
    private View.OnClickListener onClientValidated = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardUtils.hideKeyboard(CreateClient.this, CreateClient.this.getCurrentFocus());
            if((isPro && proFieldsChecked()) || (!isPro && clientFieldsChecked())){
                if(id_client == -1) {
                    client = createClient();
                    if(client != null) {
                        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_created));
                        CreateClient.this.setResult(RESULT_CLIENT_CREATED, getIntent().putExtra(RESULT_OK_CLIENT, client));
                        // A newly created client is also attached to the document held by
                        // CurrentDocumentHolder before the screen closes; updates leave that
                        // document unchanged.
                        LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
                        document.setClient(client);
                        finish();
                    }
                } else {
                    client = updateClient();
                    if(client != null) {
                        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.client_updated));
                        CreateClient.this.setResult(RESULT_CLIENT_UPDATED, getIntent().putExtra(RESULT_OK_CLIENT, client));
                        finish();
                    }
                }

            } else {
                alertFieldUncheked();
            }
        }
    };

    /**
     * Builds the map of column names to values from whichever identity block is bound plus the
     * contact and address fields. For a private person typed as nom "Martin" and prenom "Lea",
     * nom_complet becomes "Martin Lea"; with only a prenom it becomes " Lea". For a company, the
     * one company name fills nom_complet, organisation_complet and nom_organisation.
     */
    private HashMap<String, Object> getKeyedClientParams(){
        HashMap<String, Object> params = new HashMap<>(0);

        if(isPro) {
            params.put("type_contact", "professionnel");
            params.put("nom_complet", companyName.getText().toString());
            params.put("organisation_complet", companyName.getText().toString());
            params.put("nom_organisation", companyName.getText().toString());
            params.put("siret", companySiret.getText().toString());
            // When the selected item is not a model of the expected type, for example when nothing
            // is chosen, -1 is stored instead of a key; the same rule applies to every spinner
            // below.
            if(companyCateg.getSelectedItem() instanceof LMBClientCategorie) {
                params.put("id_client_categorie", ((LMBClientCategorie)companyCateg.getSelectedItem()).getKeyValue());
            } else {
                params.put("id_client_categorie", -1);
            }

            if(companyFormeJuridique.getSelectedItem() instanceof LMBFormeJuridique) {
                params.put("id_forme_juridique", ((LMBFormeJuridique)companyFormeJuridique.getSelectedItem()).getKeyValue());
            } else {
                params.put("id_forme_juridique", -1);
            }

        } else {
            params.put("type_contact", "particulier");
            params.put("nom", clientNom.getText().toString());
            params.put("prenom",clientPrenom.getText().toString());
            params.put("nom_complet", params.get("nom")+" "+params.get("prenom"));
            if(clientCateg.getSelectedItem() instanceof LMBClientCategorie) {
                params.put("id_client_categorie", ((LMBClientCategorie)clientCateg.getSelectedItem()).getKeyValue());
            } else {
                params.put("id_client_categorie", -1);
            }

            if(clientCivilite.getSelectedItem() instanceof LMBCivilite) {
                params.put("id_civilite", ((LMBCivilite)clientCivilite.getSelectedItem()).getKeyValue());
            } else {
                params.put("id_civilite", -1);
            }
        }


        params.put("adresse", adresse.getText().toString());
        params.put("cp", codePostal.getText().toString());
        params.put("ville", ville.getText().toString());
        params.put("tel1", tel1.getText().toString());
        params.put("tel2", tel2.getText().toString());
        params.put("mail", mail.getText().toString());
        params.put("ref_interne", refInterne.getText().toString());
        // date_creation is stamped with the current time on every call, so updates and archives
        // send a fresh value too.
        params.put("date_creation", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));

        if(paysSpinner.getSelectedItem() instanceof LMBPays) {
            params.put("id_pays", ((LMBPays) paysSpinner.getSelectedItem()).getKeyValue());
        } else {
            params.put("id_pays", -1);
        }

        // The state is kept only when the spinner's own visibility flag is VISIBLE and a real
        // state is selected; otherwise id_etat is -1.
        if(etatSpinner.getVisibility() == View.VISIBLE && etatSpinner.getSelectedItem() instanceof LMBPaysEtat) {
            params.put("id_etat", ((LMBPaysEtat) etatSpinner.getSelectedItem()).getKeyValue());
        } else {
            params.put("id_etat", -1);
        }
        return params;
    }

    /**
     * Explains which required field is missing: the organisation name for companies, a client name
     * for private persons.
     */
    private void alertFieldUncheked(){
        String message;
        if(isPro) {
            message = CommonsCore.getResourceString(R.string.need_nom_orga);
        } else {
            message = CommonsCore.getResourceString(R.string.need_client_name);
        }
        MessagePopup popup = new MessagePopup(this, message);
        popup.show();
    }

    /**
     * A company is valid only with a non-blank name and a chosen legal form; the SIRET and
     * category are optional.
     */
    private boolean proFieldsChecked(){
        return StringUtils.isNotBlank(companyName.getText().toString()) && companyFormeJuridique.getSelectedItem() instanceof LMBFormeJuridique;
    }

    /**
     * A private person needs at least one of first name or last name to be non-blank.
     */
    private boolean clientFieldsChecked(){
        return StringUtils.isNotBlank(clientPrenom.getText().toString()) || StringUtils.isNotBlank(clientNom.getText().toString());
    }

    /**
     * Saves a new client built from the form with "actif" set to true, queues a CREATE event when
     * the active profile is an LMBProfile, writes the photo if one was chosen and clears the
     * persisted field values; it returns null, after showing an error toast, only when the map is
     * null or empty.
     */
    private LMBClient createClient(){
        LMBClient client;
        HashMap<String, Object> params = getKeyedClientParams();
        if(params != null && !params.isEmpty()) {
            client = new LMBClient(params);
            client.setData("actif", true);
            LMBQueryExecutor.saveInActiveDatabase(client);
            RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            if (profile instanceof LMBProfile) {
                LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, ((LMBProfile) profile), client);
                MetaFront.queueSaveOperation(event);
            }
            if(photo != null){
                ImageClientUtils.saveImageToExternalStorage(photo, ImageClientUtils.getImageFileName(client));
            }
            FieldPersistency.purge(this);
        } else {
            client = null;
            ToastPopup toastPopup = new ToastPopup(this, CommonsCore.getResourceString(R.string.client_error_param));
            toastPopup.show();
        }
        return client;
    }

    /**
     * Merges the form values into the existing client, writes the photo if any and saves through
     * ModelSaver. A save exception is only printed, and the client is still returned, so the
     * caller reports an update in both cases.
     */
    private LMBClient updateClient() {
        HashMap<String, Object> params = getKeyedClientParams();
        LMBClient updatedClient = null;
        if(params == null){
            ToastPopup toastPopup = new ToastPopup(this, CommonsCore.getResourceString(R.string.client_error_param));
            toastPopup.show();
            updatedClient = null;
        } else {
            client.setDatas(params, false);
            if(photo != null){
                ImageClientUtils.saveImageToExternalStorage(photo, ImageClientUtils.getImageFileName(client));
            }
            try {
                ModelSaver.save(client);
            } catch (LMBSavingException e) {
                e.printStackTrace();
            }
            updatedClient = client;
        }
        return updatedClient;
    }

    /**
     * Runs when the form is built and after each new photo. A stored photo is loaded from the
     * device only while no photo is held, so a newly taken one is never replaced by the old file.
     */
    private void initPhoto() {
        photoContainer.setOnClickListener(onTakePictureListener);
        photoContainer.setPadding(0, 0, 0, 0);
        if(photo == null && client != null){
            photo = ImageClientUtils.getImageFromDevice(client);
        }
        // With no photo, a private person gets a white user icon with a border, while a company
        // gets the padded company icon, white prompt text and a hidden rounded view.
        if(photo == null) {
            if(!isPro) {
                photoView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.user_icon_white));
                photoView.setBorderWidth(5);
            } else {
                photoContainer.setPadding(15, 15, 15, 15);
                photoCompany.setVisibility(View.VISIBLE);
                takePicture.setTextColor(getResources().getColor(R.color.blanc));
                photoView.setVisibility(View.GONE);
                photoView.setImageBitmap(photo);
            }

        } else {
            // With a photo, the "take picture" prompt is hidden and the bitmap is shown in the
            // rounded view.
            takePicture.setVisibility(View.GONE);
            photoView.setImageBitmap(photo);
        }
    }

    /**
     * Lets the user choose the camera (id 0) or the gallery (id 1). The camera intent starts only
     * if some app can resolve it, and otherwise the choice does nothing.
     */
    private View.OnClickListener onTakePictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            RadioPopup popup = new RadioPopup(CreateClient.this, CommonsCore.getResourceString(R.string.take_or_load_photo));
            popup.addSelectableItem(new Selectable() {
                @Override
                public long getId() {
                    return 0;
                }

                @Override
                public String getLabel() {
                    return CommonsCore.getResourceString(R.string.photo);
                }
            });
            popup.addSelectableItem(new Selectable() {
                @Override
                public long getId() {
                    return 1;
                }

                @Override
                public String getLabel() {
                    return CommonsCore.getResourceString(R.string.add_from_gallery);
                }
            });
            popup.setFirstItemSelected(true);
            popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
                @Override
                public void onChoiceDone(Selectable item) {
                    if(item.getId() == 0) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    } else {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(photoPickerIntent, REQUEST_LOAD_IMAGE);
                    }

                }
            });
            popup.show();
        }
    };

    /**
     * Stores the new bitmap and rebuilds the photo display from it.
     */
    private void updateClientPhoto(Bitmap newPhoto) {
        photo = newPhoto;
        initPhoto();
    }

    /**
     * A camera result brings its bitmap in the "data" extra. For a company the company icon is
     * swapped for the rounded view here, because initPhoto's photo branch only hides the prompt
     * and does not undo the company placeholder state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){
            Bundle extras = data.getExtras();
            photo = (Bitmap) extras.get("data");
            takePicture.setVisibility(View.GONE);
            if(isPro) {
                photoCompany.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
            }
            updateClientPhoto(photo);

        } else if(requestCode == REQUEST_LOAD_IMAGE && resultCode == RESULT_OK && data != null){
            // A gallery result brings the picked image's content URI, which is resolved to a file
            // path below.
            Uri selectedImage = data.getData();
            loadImageFromGallery(selectedImage);

        }
    }

    /**
     * Resolves the gallery URI to a file path through the MediaStore DATA column of the first
     * result row, closes the cursor and decodes that file into the bitmap shown as the photo.
     */
    private void loadImageFromGallery(Uri selectedImage) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };

        // Get the cursor
        Cursor cursor = getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        // Move to first row
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String imgDecodableString = cursor.getString(columnIndex);
        cursor.close();
        Bitmap btp = BitmapFactory.decodeFile(imgDecodableString);
        updateClientPhoto(btp);
    }

    /**
     * Binds the private-person fields and, in edit mode, fills them in; when "nom" is blank the
     * whole "nom_complet" goes into the last-name field and the first name stays empty. Both
     * spinners are filled asynchronously, and onNothingFound forwards an empty list so each
     * adapter is still installed with its hint.
     */
    private void initClientIdentity(View identity) {
        clientCateg = (Spinner) identity.findViewById(R.id.client_categ);
        clientCivilite = (Spinner) identity.findViewById(R.id.client_civilite);
        clientNom = (EditText) identity.findViewById(R.id.client_nom);
        clientPrenom = (EditText) identity.findViewById(R.id.client_prenom);
        if(isUpdate) {
            if(StringUtils.isBlank(client.getDataAsString("nom"))){
                clientNom.setText(client.getDataAsString("nom_complet"));
            } else {
                clientNom.setText(client.getDataAsString("nom"));
                clientPrenom.setText(client.getDataAsString("prenom"));
            }
        }
        MetaFront.getListOf(new LMBRequestListCallback<LMBClientCategorie>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBClientCategorie>(0));
            }

            @Override
            public void callback(List<LMBClientCategorie> models) {
                clientCategs = models;
                String hint = CommonsCore.getResourceString(R.string.hint_cat_client);
                clientCateg.setPrompt(hint);
                clientCateg.setAdapter(new LMBAdvancedSpinnerAdapter(hint, CommonsCore.getResourceString(R.string.unselect), clientCategs));
                // In edit mode the saved category is selected only now, because the adapter must
                // exist before the scan can run.
                if (isUpdate) {
                    initSpinnerClientCateg();
                } else if(models.size()>0){
                    // A new client preselects position 1 of the adapter, and only when at least
                    // one category was loaded.
                    clientCateg.setSelection(1);
                }
            }
        }, LMBClientCategorie.class);

        MetaFront.getListOf(new LMBRequestListCallback<LMBCivilite>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBCivilite>(0));
            }

            @Override
            public void callback(List<LMBCivilite> models) {
                clientCivs = models;
                String hint = CommonsCore.getResourceString(R.string.hint_civ);
                clientCivilite.setPrompt(hint);
                clientCivilite.setAdapter(new LMBAdvancedSpinnerAdapter(hint, CommonsCore.getResourceString(R.string.unselect), clientCivs));
                if (isUpdate) {
                    initSpinnerClientCivilite();
                }
            }
        }, LMBCivilite.class);
    }

    /**
     * Binds the company fields and, in edit mode, fills in the organisation name and SIRET, then
     * loads the category and legal-form spinners asynchronously in the same way as the
     * private-person block.
     */
    private void initCompanyIdentity(View identity) {
        companyCateg = (Spinner) identity.findViewById(R.id.company_categ);
        companyFormeJuridique = (Spinner) identity.findViewById(R.id.client_type_orga);
        companyName = (EditText) identity.findViewById(R.id.client_orga);
        companySiret = (EditText) identity.findViewById(R.id.company_siret);
        if(isUpdate) {
            companyName.setText(client.getDataAsString("organisation_complet"));
            companySiret.setText(client.getDataAsString("siret"));
        }

        MetaFront.getListOf(new LMBRequestListCallback<LMBClientCategorie>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBClientCategorie>(0));
            }

            @Override
            public void callback(List<LMBClientCategorie> models) {
                clientCategs = models;
                String hint = CommonsCore.getResourceString(R.string.hint_cat_client);
                companyCateg.setPrompt(hint);
                companyCateg.setAdapter(new LMBAdvancedSpinnerAdapter(hint, CommonsCore.getResourceString(R.string.unselect), clientCategs));
                if(isUpdate) {
                    initSpinnerCompanyCateg();
                } else {
                    companyCateg.setSelection(1);
                }
            }
        }, LMBClientCategorie.class);

        MetaFront.getListOf(new LMBRequestListCallback<LMBFormeJuridique>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBFormeJuridique>(0));
            }

            @Override
            public void callback(List<LMBFormeJuridique> models) {
                clientOrgTypes = models;
                String hint = CommonsCore.getResourceString(R.string.client_org_type);
                companyFormeJuridique.setPrompt(hint);
                // Legal forms are sorted by their lower-cased text before the adapter is built, so
                // "sarl", "EURL" and "SA" are listed as EURL, SA, sarl.
                Collections.sort(clientOrgTypes, new Comparator<LMBFormeJuridique>() {
                    @Override
                    public int compare(LMBFormeJuridique org1, LMBFormeJuridique org2) {
                        return StringUtils.lowerCase(org1.toString()).compareTo(StringUtils.lowerCase(org2.toString()));
                    }
                });
                companyFormeJuridique.setAdapter(new LMBAdvancedSpinnerAdapter(hint, CommonsCore.getResourceString(R.string.unselect), clientOrgTypes));
                if(isUpdate) {
                    initSpinnerCompanyFormeJuridique();
                }
            }
        }, LMBFormeJuridique.class);
    }

    /**
     * Binds the phone, mail and internal reference fields and, when editing, copies in the
     * client's stored values.
     */
    private void initClientCoord(View coord) {
        tel1 = (EditText) coord.findViewById(R.id.client_tel1);
        tel2 = (EditText) coord.findViewById(R.id.client_tel2);
        mail = (EditText) coord.findViewById(R.id.client_mail);
        refInterne = (EditText) coord.findViewById(R.id.client_ref);
        if(isUpdate) {
            tel1.setText(client.getDataAsString("tel1"));
            tel2.setText(client.getDataAsString("tel2"));
            mail.setText(client.getDataAsString("mail"));
            refInterne.setText(client.getDataAsString("ref_interne"));
        }
    }

    /**
     * Hides the soft keyboard for the view that has focus; it is called after the city dropdown
     * opens so the keyboard does not cover the list.
     */
    private void hideSoftKeyboard(LMBTabletActivity obj) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                obj.getSystemService(obj.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(obj.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Binds the address fields, fills them in when editing, sets up city suggestions from the
     * postal code and loads the country spinner, whose selection controls the state row.
     */
    private void initClientAdresse(View adresse) {

        paysSpinner = (Spinner) adresse.findViewById(R.id.client_pays);
        etatSpinner = (Spinner) adresse.findViewById(R.id.client_etats);
        this.adresse = (EditText) adresse.findViewById(R.id.client_adress);
        codePostal = (EditText) adresse.findViewById(R.id.client_cp);
        ville = (AutoCompleteTextView) adresse.findViewById(R.id.client_ville);
        if(isUpdate) {
            this.adresse.setText(client.getDataAsString("adresse"));
            codePostal.setText(client.getDataAsString("cp"));
            ville.setText(client.getDataAsString("ville"));
        }

        // When the city field gains focus while it is empty and the postal code is exactly five
        // characters, such as "75001", cities with that code are fetched and shown as a dropdown;
        // in any other case the field behaves as plain text.
        ville.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && StringUtils.isBlank(ville.getText().toString())){
                    String str_cp = codePostal.getText().toString();
                    if(StringUtils.isNotBlank(str_cp) && str_cp.length() == 5){
                        // quotes in the typed postal code are escaped for the SQL literal
                        String whereClause = "villes.code_postal='" + str_cp.replace("'", "''") + "'";
                        MetaFront.getListOf(new LMBRequestListCallback<LMBVille>() {
                            @Override
                            public void callback(List<LMBVille> models) {
                                ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(CreateClient.this, R.layout.list_dropdown, models.toArray());
                                // A threshold of 0 lets the dropdown open with nothing typed.
                                ville.setThreshold(0);
                                ville.setAdapter(adapter);
                                ville.showDropDown();
                                hideSoftKeyboard(CreateClient.this);
                            }
                        }, LMBVille.class, whereClause);
                    }
                }
            }
        });

        // Installs the country adapter, sets the first selection, and only then attaches the
        // listener that shows or hides the state row for the selected country.
        MetaFront.getListOf(new LMBRequestListCallback<LMBPays>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBPays>(0));
            }

            @Override
            public void callback(List<LMBPays> models) {
                clientPays = models;
                String hint = CommonsCore.getResourceString(R.string.acfh_pays);
                paysSpinner.setPrompt(hint);
                paysSpinner.setAdapter(new LMBAdvancedSpinnerAdapter(hint, CommonsCore.getResourceString(R.string.unselect), clientPays));
                if(!isUpdate) {
                    paysSpinner.setSelection(77);
                } else {
                    paysSpinner.setSelection(client.getDataAsInt("id_pays"));
                }
                paysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        onPaysSelected();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }, LMBPays.class);
    }

    /**
     * Hides the state row when no country is selected or the selected country's "use_etats" is not
     * 1. When it is 1, the row is shown with the states whose id_pays matches that country, and
     * the client's saved id_etat is preselected if it is in the list.
     */
    private void onPaysSelected(){
        if(!(paysSpinner.getSelectedItem() instanceof LMBPays)){
            lineEtat.setVisibility(View.GONE);
        } else {
            LMBPays selectedPays = (LMBPays) paysSpinner.getSelectedItem();
            if(selectedPays.getDataAsInt("use_etats") == 1){
                MetaFront.getListOf(new LMBRequestListCallback<LMBPaysEtat>() {
                    @Override
                    public void onNothingFound() {
                        callback(new ArrayList<LMBPaysEtat>(0));
                    }

                    @Override
                    public void callback(List<LMBPaysEtat> models) {
                        lineEtat.setVisibility(View.VISIBLE);
                        clientEtats = models;
                        String hint = CommonsCore.getResourceString(R.string.acfh_etat);
                        etatSpinner.setPrompt(hint);
                        etatSpinner.setAdapter(new LMBAdvancedSpinnerAdapter(hint, CommonsCore.getResourceString(R.string.unselect), clientEtats));
                        for(int i=0; i<etatSpinner.getAdapter().getCount();i++) {
                            if (etatSpinner.getAdapter().getItem(i) instanceof LMBPaysEtat) {
                                LMBPaysEtat etat = (LMBPaysEtat) etatSpinner.getAdapter().getItem(i);
                                // In creation mode client is still null, so no state is
                                // preselected and the spinner keeps the adapter's default
                                // position.
                                if (client != null && etat.getKeyValue() == client.getDataAsLong("id_etat")) {
                                    etatSpinner.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }, LMBPaysEtat.class, "pays_etats.id_pays="+selectedPays.getKeyValue());
            } else {
                lineEtat.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the first category whose key equals the client's id_client_categorie and selects it;
     * if none matches, the selection is left unchanged. It reads client, so it runs only in edit
     * mode after the adapter is set.
     */
    private void initSpinnerClientCateg() {
        for(int i=0; i<clientCateg.getAdapter().getCount();i++){
            if(clientCateg.getAdapter().getItem(i) instanceof LMBClientCategorie) {
                LMBClientCategorie categ = (LMBClientCategorie) clientCateg.getAdapter().getItem(i);
                if (categ.getKeyValue() == client.getDataAsLong("id_client_categorie")) {
                    clientCateg.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Same scan for the civility spinner, matched against id_civilite.
     */
    private void initSpinnerClientCivilite() {
        for(int i=0; i<clientCivilite.getAdapter().getCount();i++){
            if(clientCivilite.getAdapter().getItem(i) instanceof LMBCivilite) {
                LMBCivilite civ = (LMBCivilite) clientCivilite.getAdapter().getItem(i);
                if (civ.getKeyValue() == client.getDataAsLong("id_civilite")) {
                    clientCivilite.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Same scan for the company category spinner, matched against id_client_categorie.
     */
    private void initSpinnerCompanyCateg() {
        for(int i=0; i<companyCateg.getAdapter().getCount();i++){
            if(companyCateg.getAdapter().getItem(i) instanceof LMBClientCategorie) {
                LMBClientCategorie categ = (LMBClientCategorie) companyCateg.getAdapter().getItem(i);
                if (categ.getKeyValue() == client.getDataAsLong("id_client_categorie")) {
                    companyCateg.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Same scan for the legal-form spinner, matched against id_forme_juridique, done over the
     * sorted list the adapter holds.
     */
    private void initSpinnerCompanyFormeJuridique() {
        for(int i=0; i<companyFormeJuridique.getAdapter().getCount();i++){
            if(companyFormeJuridique.getAdapter().getItem(i) instanceof LMBFormeJuridique) {
                LMBFormeJuridique orgType = (LMBFormeJuridique) companyFormeJuridique.getAdapter().getItem(i);
                if (orgType.getKeyValue() == client.getDataAsLong("id_forme_juridique")) {
                    companyFormeJuridique.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Same scan for the state spinner, matched against id_etat; it needs both client and the state
     * adapter to be set.
     */
    private void initSpinnerEtat() {
        for(int i=0; i<etatSpinner.getAdapter().getCount();i++){
            if(etatSpinner.getAdapter().getItem(i) instanceof LMBPaysEtat) {
                LMBPaysEtat etat = (LMBPaysEtat) etatSpinner.getAdapter().getItem(i);
                if (etat.getKeyValue() == client.getDataAsLong("id_etat")) {
                    etatSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Asks for confirmation before leaving; only a yes answer closes the screen, and nothing typed
     * in the form is saved.
     */
    private void tryToLeave() {
        YesNoPopup popup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.sure_to_leave_client_creation));
        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean response) {
                if(response){
                    finish();
                }
            }
        });
        popup.show();
    }

    /**
     * The hardware back key also goes through the leave confirmation instead of closing the screen
     * at once.
     */
    @Override
    public void onBackPressed() {
        tryToLeave();
    }

    @Override
    protected Class getPreviousClassActivity() {
        return null;
    }
}
