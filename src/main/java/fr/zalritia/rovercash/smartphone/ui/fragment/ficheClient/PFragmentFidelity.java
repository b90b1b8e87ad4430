/*
 * Shows the client's accounting balance and loyalty points. onCreateView reads the LMBClient under
 * "selected_client" and colours the balance red when it is below zero, black otherwise. Both
 * values are written with a leading space, the points followed by the R.string.pts text.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;

public class PFragmentFidelity extends Fragment {
    private TextView clientSolde;
    private TextView clientFidelity;

    private LMBClient client;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        client = getArguments().getParcelable("selected_client");

        View fidelityView = inflater.inflate(R.layout.p_block_fidelity_client, null);
        clientSolde = fidelityView.findViewById(R.id.client_solde);
        clientFidelity = fidelityView.findViewById(R.id.client_fidelity);

//      Solde
        BigDecimal solde = client.getDataAsBigDecimal("solde_comptable");
        // A balance of -0.01 turns red, while zero or anything above stays black.
        if (solde.doubleValue() < 0) {
            clientSolde.setTextColor(Color.RED);
        } else {
            clientSolde.setTextColor(Color.BLACK);
        }
        // The balance is shown with its currency through LMBPriceDisplay.
        clientSolde.setText(" " + LMBPriceDisplay.getDisplayablePriceWithDevise(solde));

//      Points de fidélité
        clientFidelity.setText(" " + client.getSoldeFidelite() + " " + CommonsCore.getResourceString(R.string.pts));

        return fidelityView;
    }
}
