/*
 * Fills the client contact sheet from the LMBClient in the fragment arguments: mail, phones,
 * category, address with country, legal form and SIRET for non-private clients, price list and
 * internal reference. initContent fills some blocks straight from the client's fields. For the
 * category, country, legal form and price list it calls MetaFront.getById, and each callback
 * updates its own block. A block that receives content sets the shared isNotEmpty flag, which
 * onCreateView reads after initContent to decide whether to show the empty-state image and text. A
 * block is hidden when its data is blank or its lookup finds nothing.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.datas.model.LMTarifs;
import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class PFragmentCoord extends Fragment {
    private TextView clientOrga;
    private TextView clientSiret;
    private LinearLayout blockCateg;
    private LinearLayout blockOrga;
    private LinearLayout blockSiret;
    private LinearLayout blockMail;
    private LinearLayout blockTel;
    private LinearLayout blockAdress;
    private LinearLayout blockTarif;
    private LinearLayout blockRef;
    private TextView clientCateg;
    private TextView clientMail;
    private TextView clientTel;
    private TextView clientAdress;
    private TextView clientCity;
    private TextView clientCountry;
    private TextView clientTarif;
    private TextView clientRef;
    private ImageView imgEmpty;
    private TextView noCoord;

    private LMBClient client;

    /**
     * Starts false and is only ever set to true, so once any block has shown data it stays true.
     */
    private boolean isNotEmpty = Boolean.FALSE;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires an LMBClient Parcelable under "selected_client" in the arguments; every block
        // reads from it.
        client = getArguments().getParcelable("selected_client");

        View infoView = inflater.inflate(R.layout.p_block_info_client, null);
        clientOrga = infoView.findViewById(R.id.client_orga);
        clientSiret = infoView.findViewById(R.id.client_siret);
        blockCateg = infoView.findViewById(R.id.block_client_categ);
        blockMail = infoView.findViewById(R.id.block_mail);
        blockTel = infoView.findViewById(R.id.block_tel);
        blockAdress = infoView.findViewById(R.id.block_adresse);
        blockOrga = infoView.findViewById(R.id.block_orga);
        blockSiret = infoView.findViewById(R.id.block_siret);
        clientCateg = infoView.findViewById(R.id.client_categ);
        clientMail = infoView.findViewById(R.id.client_mail);
        clientTel = infoView.findViewById(R.id.client_tel);
        clientAdress = infoView.findViewById(R.id.client_adress);
        clientCity = infoView.findViewById(R.id.client_city);
        clientCountry = infoView.findViewById(R.id.client_country);
        blockTarif = infoView.findViewById(R.id.block_tarif);
        clientTarif = infoView.findViewById(R.id.client_tarif);
        blockRef = infoView.findViewById(R.id.block_ref);
        clientRef = infoView.findViewById(R.id.client_ref);
        imgEmpty = infoView.findViewById(R.id.image_client_coord_vide);
        noCoord = infoView.findViewById(R.id.client_coord_vide);

        // All blocks are filled before the empty check below, so any block that sets isNotEmpty
        // before this returns keeps the empty state hidden.
        initContent();
        // initBlockAdress hides the empty-state views itself whenever it shows an address line. An
        // address from the country callback therefore clears them whether that callback runs
        // before or after this check.
        if(!isNotEmpty){
            imgEmpty.setVisibility(View.VISIBLE);
            noCoord.setVisibility(View.VISIBLE);
        }

        return infoView;
    }

    private void initContent(){
        this.initMailAndTelBlocks();
        this.initCategClientBlock();

//      Adresse
        final String adress = client.getDataAsString("adresse");
        // The address fields are held in finals so the country callback can pass them to
        // initBlockAdress together with the country label.
        final String city = client.getDataAsString("ville");
        final String cp = client.getDataAsString("cp");
        final long id_pays = client.getDataAsLong("id_pays");
        LMBRequestOneCallback<LMBPays> allCb = new LMBRequestOneCallback<LMBPays>() {
            @Override
            public void onNothingFound() {
                // No country row: the address is still shown, and the null country hides the
                // country line.
                super.onNothingFound();
                initBlockAdress(adress,city,cp,null);
            }

            @Override
            public void callback(LMBPays result) {
                // The country's lib field becomes the country line.
                initBlockAdress(adress,city,cp,result.getDataAsString("lib"));
            }
        };
        MetaFront.getById(allCb, LMBPays.class, id_pays);


        //Pro ou particulier ?
        if (client.isParticular()) {
            // Private clients get neither the legal-form nor the SIRET block; other clients have
            // both filled in initProBlock.
            blockOrga.setVisibility(View.GONE);
            blockSiret.setVisibility(View.GONE);
        } else {
            initProBlock();
        }

//      Tarif
        if (!RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            // The price list is only looked up when the current license is not the Lite one;
            // otherwise its block is hidden.
            LMBRequestOneCallback<LMTarifs> cb = new LMBRequestOneCallback<LMTarifs>() {
                @Override
                public void onNothingFound() {
                    blockTarif.setVisibility(View.GONE);
                }

                @Override
                public void callback(LMTarifs result) {
                    // A null result is treated like nothing found, and the block is hidden.
                    if (result != null) {
                        isNotEmpty = Boolean.TRUE;
                        blockTarif.setVisibility(View.VISIBLE);
                        clientTarif.setText("" + result.getDataAsString("lib_tarif"));
                    } else {
                        blockTarif.setVisibility(View.GONE);
                    }
                }
            };
            // The client's id_tarif selects the price list.
            MetaFront.getById(cb, LMTarifs.class, client.getDataAsLong("id_tarif"));
        } else {
            blockTarif.setVisibility(View.GONE);
        }

//      Référence
        String refClient = client.getDataAsString("ref_interne");

        // isNotBlank rejects null, empty and whitespace-only references, so a reference of " "
        // hides the block.
        if (StringUtils.isNotBlank(refClient)) {
            isNotEmpty = Boolean.TRUE;
            clientRef.setText(refClient);
        } else {
            blockRef.setVisibility(View.GONE);
        }
    }

    private void initCategClientBlock(){
        // The id_client_categorie field is the key passed to getById for LMBClientCategorie.
        long idClient = client.getDataAsLong("id_client_categorie");
        MetaFront.getById(new LMBRequestOneCallback<LMBClientCategorie>(){

            @Override
            public void onNothingFound() {
                blockCateg.setVisibility(View.GONE);
            }

            @Override
            public void callback(LMBClientCategorie result) {
                // A found category shows its lib and counts as content.
                isNotEmpty = Boolean.TRUE;
                clientCateg.setText(result.getDataAsString("lib"));
                blockCateg.setVisibility(View.VISIBLE);
            }
        } , LMBClientCategorie.class, idClient);
    }

    private void initMailAndTelBlocks(){
        String mail = client.getDataAsString("mail");

        // A blank mail hides the mail block; a non-blank one is shown and counts as content.
        if (StringUtils.isNotBlank(mail)) {
            isNotEmpty = Boolean.TRUE;
            clientMail.setText(mail);
            blockMail.setVisibility(View.VISIBLE);
        } else {
            blockMail.setVisibility(View.GONE);
        }
        String tel1 = client.getDataAsString("tel1");
        String tel2 = client.getDataAsString("tel2");

        // The phone block appears when at least one of the two numbers is non-blank.
        if (StringUtils.isNotBlank(tel1) || StringUtils.isNotBlank(tel2)) {
            isNotEmpty = Boolean.TRUE;
            String telephones;
            // When one number is blank the two are concatenated without a separator. When both are
            // filled, for example "0102" and "0607", the text is "0102 | 0607".
            if(StringUtils.isBlank(tel1) || StringUtils.isBlank(tel2)){
                telephones = tel1 + tel2;
            } else {
                telephones = tel1 + " | " + tel2;
            }
            clientTel.setText(telephones);
            blockTel.setVisibility(View.VISIBLE);
        } else {
            blockTel.setVisibility(View.GONE);
        }
    }

    /**
     * country is null when the country lookup found nothing. The block is shown when the street,
     * city or country is non-blank; a postal code on its own does not show it.
     */
    private void initBlockAdress(String adress, String city, String cp, String country){
        if (StringUtils.isNotBlank(adress) || StringUtils.isNotBlank(city) || StringUtils.isNotBlank(country)) {
            isNotEmpty = Boolean.TRUE;
            if (StringUtils.isNotBlank(adress)) {
                // Each visible line also hides the empty-state views, which covers the case where
                // this runs from the country callback after onCreateView's empty check.
                imgEmpty.setVisibility(View.GONE);
                noCoord.setVisibility(View.GONE);
                clientAdress.setText(adress);
                clientAdress.setVisibility(View.VISIBLE);
            } else {
                clientAdress.setVisibility(View.GONE);
            }

            if (StringUtils.isNotBlank(city) || StringUtils.isNotBlank(cp)) {
                imgEmpty.setVisibility(View.GONE);
                noCoord.setVisibility(View.GONE);
                // Postal code, then city: "75001" and "Paris" give "75001 Paris". The line shows
                // if either of the two is non-blank.
                clientCity.setText(cp + " " + city);
                clientCity.setVisibility(View.VISIBLE);
            } else {
                clientCity.setVisibility(View.GONE);
            }
            if (StringUtils.isNotBlank(country)) {
                imgEmpty.setVisibility(View.GONE);
                noCoord.setVisibility(View.GONE);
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

    private void initProBlock() {
        String siret = client.getDataAsString("siret");
        if (StringUtils.isNotBlank(siret)) {
            isNotEmpty = Boolean.TRUE;
            clientSiret.setText(siret);
            blockSiret.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the SIRET block but keeps its space in the layout, unlike the GONE
            // used for the other blocks.
            blockSiret.setVisibility(View.INVISIBLE);
        }

        // A found legal form puts its lib_forme_juridique on the organisation line and shows that
        // block.
        LMBRequestOneCallback<LMBFormeJuridique> cb = new LMBRequestOneCallback<LMBFormeJuridique>() {
            @Override
            public void callback(LMBFormeJuridique result) {
                clientOrga.setText(result.getDataAsString("lib_forme_juridique"));
                blockOrga.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingFound() {
                isNotEmpty = Boolean.TRUE;
                blockOrga.setVisibility(View.GONE);
            }
        };
        // The legal form is looked up by the client's id_forme_juridique, read as an int.
        MetaFront.getById(cb, LMBFormeJuridique.class, client.getDataAsInt("id_forme_juridique"));

    }
}
