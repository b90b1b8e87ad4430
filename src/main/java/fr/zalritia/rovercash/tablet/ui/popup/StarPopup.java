/*
 * Shows a dialog that cannot be cancelled, with a message and a row of clickable star icons, and
 * reports the star count and the number selected when validated. show() builds the dialog and
 * calls generateEmptyStars, which adds one ImageView per star both to the layout and to
 * starImages. Each star's click handler sets starsSelected and redraws the whole row from that
 * list. The validate button passes nbStars and starsSelected to the listener, while the cross only
 * calls the close listener. text and validate are assigned in show(), so updateDisplayedMessage
 * and the button visibility methods must come after it.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StarPopup {

    /**
     * No-op defaults, so the button handlers need no null checks.
     */
    private OnMessagePopupValidatedListener onValidateListener = new OnMessagePopupValidatedListener() {
        public void onValidated(int maxNbStars, int selectedStars){};
    };
    private OnMessagePopupCloseListener onCloseListener = new OnMessagePopupCloseListener() {
        public void onClose(){};
    };

    private Context context;
    private String message = "";
    private String buttonText = "";
    private TextView text;
    private Button validate;
    /**
     * Kept as a field so dismiss() can close the dialog from outside; it is null until show().
     */
    private AlertDialog alertDialog = null;
    private List<ImageView> starImages = new ArrayList<>(0);
    /**
     * Number of stars drawn, fixed at construction; the shorter constructor uses DEFAULT_NB_STARS.
     */
    private int nbStars;
    /**
     * Zero until a star is clicked, so validating without a click reports 0 selected stars.
     */
    private int starsSelected = 0;

    public static final int DEFAULT_NB_STARS = 5;

    public StarPopup(Context context, String message, int nbStars){
        this.context = context;
        this.message = message;
        this.nbStars = nbStars;
    }

    public StarPopup(Context context, String message){
        this(context, message, DEFAULT_NB_STARS);
    }

    public void setOnCloseListener(OnMessagePopupCloseListener l){
        this.onCloseListener = l;
    }
    public void setOnValidateListener(OnMessagePopupValidatedListener l){
        this.onValidateListener = l;
    }
    public void hideValidationButton(){
        validate.setVisibility(View.INVISIBLE);
    }
    public void showValidationButton(){
        validate.setVisibility(View.VISIBLE);
    }

    public void updateDisplayedMessage(@Nullable String msg){
        // Null becomes an empty string, so the text is cleared rather than set to null.
        this.message = msg != null ? msg : "";
        text.setText(this.message);
    }

    public void dismiss(){
        // Does nothing before show(), when no dialog exists yet.
        if(alertDialog != null) alertDialog.dismiss();
    }

    @SuppressLint("InflateParams")
    public void show() {

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.popup_star,null, false);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        alertDialog = alertDialogBuilder.create();

        alertDialog.setView(view, 0,0,0,0);

        View cross = view.findViewById(R.id.cross);
        text = (TextView) view.findViewById(R.id.message);
        validate = (Button) view.findViewById(R.id.button);
        // A blank message or button text leaves the layout's own text.
        if(StringUtils.isNotBlank(message))
            text.setText(message);

        if(StringUtils.isNotBlank(buttonText))
            validate.setText(buttonText);

        LinearLayout starsContainer = (LinearLayout) view.findViewById(R.id.stars_container);
        generateEmptyStars(starsContainer, nbStars);


        cross.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                onCloseListener.onClose();
                alertDialog.dismiss();
            }
        });

        validate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onValidateListener.onValidated(nbStars, starsSelected);
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void generateEmptyStars(LinearLayout starsContainer, final int maxNbStars){
        // Each star is 30dp square with a 2dp margin on every side, converted to pixels; one
        // params object is shared by all stars.
        int size = (int) (DisplayUtils.convertDpToPixel(30, context));
        int margin = (int) (DisplayUtils.convertDpToPixel(2, context));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin,margin,margin,margin);

        for(int i = 0; i<maxNbStars; i++){
            ImageView star = new ImageView(context);
            star.setLayoutParams(params);
            star.setAdjustViewBounds(true);
            star.setImageResource(R.drawable.star_green_empty);

            starsContainer.addView(star);
            starImages.add(star);

            // Copied into a final local so each listener keeps its own index.
            final int finalI = i;
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking star index i selects i+1 stars: with 5 stars, clicking the third
                    // gives starsSelected 3, filling indexes 0 to 2 and emptying 3 and 4. Each
                    // click sets the count to at least 1, so once a star is picked the selection
                    // can be lowered but not returned to 0.
                    starsSelected = finalI+1;
                    for(int j = 0; j<maxNbStars; j++){
                        if(j < starsSelected){
                            starImages.get(j).setImageResource(R.drawable.star_green);
                        }else {
                            starImages.get(j).setImageResource(R.drawable.star_green_empty);
                        }
                    }
                }
            });
        }
    }

    public interface OnMessagePopupValidatedListener {
        void onValidated(int maxNbStars, int selectedStars);
    }

    public interface OnMessagePopupCloseListener {
        void onClose();
    }

}
