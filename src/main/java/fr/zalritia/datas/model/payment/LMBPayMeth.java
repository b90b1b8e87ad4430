package fr.zalritia.datas.model.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;

import fr.zalritia.datas.model.document.LMDocument;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Contract for one payment on a document: amount, display name, server JSON, hooks on the paid
 * document's lifecycle, and removal/edit rules.
 */
public interface LMBPayMeth extends Parcelable{

        BigDecimal getAmount();

        void setAmount(BigDecimal amount);

        String getPayMethName(Context context);

        void setExtras(HashMap<String, Object> extras);

        HashMap<String, Object> getExtras();

        /**
         * Convertit ce paiement en JSON (détail) compréhensible par le serveur
         * @return un {@link JSONObject}
         */
        JSONObject toJSONDetail();

        void onDocumentHandled(LMDocument payedDoc);

        void onDocumentValidated(LMDocument payedDoc);

        void onDocumentCancelled(LMDocument payedDoc);

        /**
         * Si la valeur retournée est true, on peut retirer le paiement simplement en le supprimant de la list
         * Sinon, on peut passer par un retrait dans l'UI (Ingenico)
         * @return true s"il est retirable sans pré-traitement UI.
         */
        boolean isRemovableFromPayments();

        /**
         * Si isRemovableFromPayments false cette méthode est appelée lors de la tentative de supprimer le reglement
         */
        void actionIfNotRemovable(Activity context);

        /**
         * Si la valeur retourné est true, le règlement peut être modifé depuis l'UI. Sinon il est édité depuis un autre périphérique
         * @return true si le règlement est modifiable depuis l'UI
         */
        boolean isEditableFromUI();

        /**
         * Server reference code. In the sign-based methods, a positive amount gives the E_ code
         * and zero or negative gives the S_ code.
         */
        String getRefPayMeth();

        /**
         * Numeric mode id, paired with getRefPayMeth. Sign-based methods return distinct in and
         * out ids.
         */
        int getIdReglementMode();

        void onPayMethAddedTo(LMDocument payedDoc);

        void onPayMethRemovedFrom(LMDocument payedDoc);



}
