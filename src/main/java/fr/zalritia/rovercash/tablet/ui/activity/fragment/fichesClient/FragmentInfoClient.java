/*
 * Builds the read-only client details panel inside a given container. createView clears the
 * container, inflates the client-info layout and binds its text views and section blocks to
 * fields, then runs initContent and adds the inflated view to the container. initContent reads the
 * client's data keys and shows, fills or hides each section. Balance, contact, address text,
 * reference and pro fields come straight from the client, while category, country, price list and
 * legal form are fetched by id through MetaFront.getById. Those callbacks write into the same
 * bound views, so the fields are only usable after createView has bound them.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.datas.model.LMTarifs;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class FragmentInfoClient {

    /**
     * Client whose data keys feed every section; it is read, never written.
     */
    private LMBClient client;
    private LinearLayout container;
    private TextView clientSolde;
    private TextView clientFidelity;
    private TextView clientOrga;
    /**
     * The block_* layouts wrap a label and its value, so hiding a block hides the whole row, not
     * just the text.
     */
    private LinearLayout blockOrga;
    private TextView clientSiret;
    private LinearLayout blockSiret;
    private TextView clientCateg;
    private TextView clientMail;
    private LinearLayout blockMail;
    private TextView clientTel;
    private LinearLayout blockTel;
    private TextView clientAdress;
    private TextView clientCity;
    private LinearLayout blockAdress;
    private TextView clientCountry;
    private TextView clientTarif;
    private LinearLayout blockTarif;
    private TextView clientRef;
    private LinearLayout blockRef;
    /**
     * Used only to get the LayoutInflater system service in createView.
     */
    private Activity activity;

    public FragmentInfoClient(LMBClient client, LinearLayout infoClientContainer, Activity context){
        this.client = client;
        this.container = infoClientContainer;
        this.activity = context;
    }

    public void createView() {
        // Clearing first means a second createView call replaces the panel instead of stacking a
        // second copy.
        container.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated without a parent; it is attached to the container by addView once all content
        // is set.
        View v = inflater.inflate(R.layout.object_client_info, null);

        clientSolde = v.findViewById(R.id.client_solde);
        clientFidelity = v.findViewById(R.id.client_fidelity);
        clientOrga = v.findViewById(R.id.client_orga);
        clientSiret = v.findViewById(R.id.client_siret);
        blockMail = v.findViewById(R.id.block_mail);
        blockTel = v.findViewById(R.id.block_tel);
        blockAdress = v.findViewById(R.id.block_adresse);
        blockOrga = v.findViewById(R.id.block_orga);
        blockSiret = v.findViewById(R.id.block_siret);
        clientCateg = v.findViewById(R.id.client_categ);
        clientMail = v.findViewById(R.id.client_mail);
        clientTel = v.findViewById(R.id.client_tel);
        clientAdress = v.findViewById(R.id.client_adress);
        clientCity = v.findViewById(R.id.client_city);
        clientCountry = v.findViewById(R.id.client_country);
        blockTarif = v.findViewById(R.id.block_tarif);
        clientTarif = v.findViewById(R.id.client_tarif);
        blockRef = v.findViewById(R.id.block_ref);
        clientRef = v.findViewById(R.id.client_ref);

        // Must run after every findViewById above, since initContent and its lookup callbacks
        // write into those fields.
        initContent();
        container.addView(v);
    }

    private void initContent() {
        //PARTIE 0 : Solde & fidélité
        initSoldeAndFidelity();

        //BLOC 1 : Mail & Téléphones
        initMailAndTelBlocks();

        //BLOC 2 : Catégorie
        initCategClientBlock();

        //BLOC 3 : Adresse
        String adress = client.getDataAsString("adresse");
        // Held in locals so the country lookup callback below can pass them on together with the
        // country label.
        String city = client.getDataAsString("ville");
        String cp = client.getDataAsString("cp");
        long id_pays = client.getDataAsLong("id_pays");
        // The country is looked up by id_pays; when none is found the country is passed as null,
        // so the address block then depends only on address, city and postal code.
        MetaFront.getById(new LMBRequestOneCallback<LMBPays>() {
            @Override
            public void onNothingFound() {
                super.onNothingFound();
                initBlockAdress(adress, city, cp,null);
            }

            @Override
            public void callback(LMBPays result) {
                // The country's "lib" value becomes the country line of the address block.
                initBlockAdress(adress, city, cp,result.getDataAsString("lib"));
            }
        }, LMBPays.class, id_pays);

        //BLOC 4 : Partie Pro
        if(client.isParticular()){
            // Private clients never show legal form or SIRET; only professional clients go through
            // initProBlock.
            blockOrga.setVisibility(View.GONE);
            blockSiret.setVisibility(View.GONE);
        } else {
            initProBlock();
        }

        //BLOC 5 : TARIF
        if (!RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            // Despite the variable name, this is the client's price list id ("id_tarif"), not the
            // client id.
            long idClient = client.getDataAsLong("id_tarif");
            MetaFront.getById(new LMBRequestOneCallback<LMTarifs>() {
                @Override
                public void onNothingFound() {
                    blockTarif.setVisibility(View.GONE);
                }

                @Override
                public void callback(LMTarifs result) {
                    // A null result is handled like onNothingFound, hiding the price list row.
                    if (result != null) {
                        blockTarif.setVisibility(View.VISIBLE);
                        clientTarif.setText("" + result.getDataAsString("lib_tarif"));
                    } else {
                        blockTarif.setVisibility(View.GONE);
                    }
                }
            }, LMTarifs.class, idClient);
        }else{
            // Lite licenses never show a price list row, and no lookup is made.
            blockTarif.setVisibility(View.GONE);
        }

        //BLOC 6 : REF Interne
        String refClient = client.getDataAsString("ref_interne");
        // The block is only ever hidden here; its visible state comes from the freshly inflated
        // layout.
        if(StringUtils.isNotBlank(refClient)){
            clientRef.setText(refClient);
        } else {
            blockRef.setVisibility(View.GONE);
        }

    }

    private void initSoldeAndFidelity(){
        BigDecimal solde = client.getDataAsBigDecimal("solde_comptable");
        // A negative balance shows in red; zero or positive shows in black, e.g. -12.50 is red and
        // 0 is black.
        if(solde.doubleValue() < 0){
            clientSolde.setTextColor(Color.RED);
        } else{
            clientSolde.setTextColor(Color.BLACK);
        }
        // The leading space separates the value from its label in the layout; the amount is
        // formatted with its currency by LMBPriceDisplay.
        clientSolde.setText(" " + LMBPriceDisplay.getDisplayablePriceWithDevise(solde));
        // Shown as the raw point count followed by the localized points suffix, e.g. " 120 pts".
        clientFidelity.setText(" " + client.getDataAsString("solde_points_fidelite") + " " + CommonsCore.getResourceString(R.string.pts));
    }

    private void initCategClientBlock() {
        long idClient = client.getDataAsLong("id_client_categorie");
        // Only callback is overridden, so when no category matches, the category text keeps its
        // layout default.
        MetaFront.getById(new LMBRequestOneCallback<LMBClientCategorie>() {

            @Override
            public void callback(LMBClientCategorie result) {
                clientCateg.setText(result.getDataAsString("lib"));
            }
        }, LMBClientCategorie.class, idClient);
    }

    private void initMailAndTelBlocks(){
        String mail = client.getDataAsString("mail");
        if(StringUtils.isNotBlank(mail)){
            clientMail.setText(mail);
            blockMail.setVisibility(View.VISIBLE);
        } else{
            blockMail.setVisibility(View.GONE);
        }
        String tel1 = client.getDataAsString("tel1");
        String tel2 = client.getDataAsString("tel2");
        // The phone row is shown when at least one of the two numbers is non-blank.
        if(StringUtils.isNotBlank(tel1) || StringUtils.isNotBlank(tel2)){
            String str;
            if(!StringUtils.isBlank(tel1) && !StringUtils.isBlank(tel2)){
                // Both numbers present are joined with a bar, e.g. "0102" and "0304" give "0102 |
                // 0304".
                str = tel1 + " | " +tel2;
            } else {
                // Only one number is non-blank here, so the two are concatenated.
                str = tel1 + tel2;
            }
            clientTel.setText(str);
            blockTel.setVisibility(View.VISIBLE);
        } else {
            blockTel.setVisibility(View.GONE);
        }
    }

    private void initBlockAdress(String adress, String city, String cp, String country) {
        // The block is shown when address, city or country is non-blank; a postal code alone does
        // not show it, e.g. cp "75001" with everything else blank hides the block.
        if(StringUtils.isNotBlank(adress) || StringUtils.isNotBlank(city) || StringUtils.isNotBlank(country) ) {
            if(StringUtils.isNotBlank(adress)){
                clientAdress.setText(adress);
                clientAdress.setVisibility(View.VISIBLE);
            } else {
                clientAdress.setVisibility(View.GONE);
            }

            if(StringUtils.isNotBlank(city) || StringUtils.isNotBlank(cp)){
                // Postal code and city share one line, postal code first, e.g. "75001 Paris".
                clientCity.setText(cp + " " + city);
                clientCity.setVisibility(View.VISIBLE);
            } else {
                clientCity.setVisibility(View.GONE);
            }

            if(StringUtils.isNotBlank(country)){
                clientCountry.setText(country);
                clientCountry.setVisibility(View.VISIBLE);
            } else {
                clientCountry.setVisibility(View.GONE);
            }
            blockAdress.setVisibility(View.VISIBLE);
        } else {
            blockAdress.setVisibility(View.GONE);
        }

    }

    private void initProBlock(){
        String siret = client.getDataAsString("siret");
        if(StringUtils.isNotBlank(siret)){
            clientSiret.setText(siret);
            blockSiret.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the row's space in the layout.
            blockSiret.setVisibility(View.INVISIBLE);
        }
        // The legal form is looked up by the client's id_forme_juridique read as an int; the row
        // is shown only when a match is found.
        MetaFront.getById(new LMBRequestOneCallback<LMBFormeJuridique>() {

            @Override
            public void callback(LMBFormeJuridique result) {
                clientOrga.setText(result.getDataAsString("lib_forme_juridique"));
                blockOrga.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingFound() {
                blockOrga.setVisibility(View.GONE);
            }
        }, LMBFormeJuridique.class,client.getDataAsInt("id_forme_juridique"));
    }
}
