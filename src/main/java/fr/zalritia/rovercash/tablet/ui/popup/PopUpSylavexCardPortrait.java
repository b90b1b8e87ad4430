/*
 * Shows the same card-payment popup as its parent, then, after the parent's onCreate, sets the
 * popup_ins layout width to the display width divided by 1.05. Example: a 1050 px wide display
 * gives 1000 px.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.rovercash.R;

public class PopUpSylavexCardPortrait extends PopUpSylavexCard {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View popLayout = ((ViewGroup) this.getWindow().getDecorView())
                .findViewById(R.id.popup_ins);

        Display d = getWindowManager().getDefaultDisplay();
        final int width = d.getWidth();

        final ViewGroup.LayoutParams vParams = popLayout.getLayoutParams();
        vParams.width = (int) (width / 1.05);
    }

}
