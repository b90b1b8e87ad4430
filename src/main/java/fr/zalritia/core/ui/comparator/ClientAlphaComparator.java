/*
 * Orders clients alphabetically by display name: a client flagged as particular is keyed on
 * "nom_complet", any other on "nom_organisation". Each key is normalised before a plain String
 * comparison, so case and accents don't affect the order.
 */
package fr.zalritia.core.ui.comparator;

import fr.zalritia.core.model.LMBClient;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class ClientAlphaComparator implements Comparator<LMBClient> {

    public int compare(LMBClient client1, LMBClient client2){
        String nom1;
        String nom2;
        if(client1.isParticular()){
           nom1 = clientNameFormatter(client1.getDataAsString("nom_complet"));

        }else{
            nom1 = clientNameFormatter(client1.getDataAsString("nom_organisation"));
        }
        if(client2.isParticular()){
            nom2 = clientNameFormatter(client2.getDataAsString("nom_complet"));
        }else{
            nom2 = clientNameFormatter(client2.getDataAsString("nom_organisation"));
        }

       return nom1.compareTo(nom2);
    }

    private String clientNameFormatter(String name){
        // Removes at most one leading space, then accents, then case, so " Élodie" becomes
        // "elodie"; a null name stays null here, so both name fields must be present for compare
        // to succeed.
        return StringUtils.lowerCase(StringUtils.stripAccents(StringUtils.removeStart(name, " ")));
    }

}
