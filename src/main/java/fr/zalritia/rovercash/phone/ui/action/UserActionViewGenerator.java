/*
 * Builds Android views from UserAction objects: either a full-width menu row, or a vertical
 * icon-over-label button that wraps its content or shares a horizontal row equally. Each public
 * method creates a LinearLayout with the needed layout params and hands it to one of two private
 * inject methods. Those methods add the image and text children, apply the styling and wire the
 * click to the action's listener. The one shared instance holds no state, so it can build views
 * for any number of actions.
 */
package fr.zalritia.rovercash.phone.ui.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class UserActionViewGenerator{

    private static UserActionViewGenerator SINGLETON = new UserActionViewGenerator();

    public static UserActionViewGenerator getInstance(){
        return SINGLETON;
    }

    private UserActionViewGenerator(){

    }

    /**
     * The row is full width and 60dp high, with the text on the left and an optional trailing icon
     * on the right.
     */
    public View generateMenuUserActionView(final UserAction userAction, final Context context){
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.convertDpToPixel(60, context)));
        return injectUserActionInMenuLayout(userAction, context, layout);
    }

    /**
     * Floating mode gives the view zero width and weight 1, so several actions placed in one
     * horizontal row split it evenly; otherwise the view wraps its content.
     */
    public View generateUserActionView(final UserAction userAction, final Context context, boolean floatingMode){
        if(floatingMode)
            return generateUserActionFloatingView(userAction, context);
        else
            return generateUserActionFixedView(userAction, context);
    }

    private View generateUserActionFixedView(final UserAction userAction, final Context context){
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return injectUserActionInContainer(userAction, context, layout);
    }

    private View generateUserActionFloatingView(final UserAction userAction, final Context context){
        LinearLayout layout = new LinearLayout(context);
        // Width 0 with weight 1 lets the parent share out the space, so three such views in one
        // row each take a third.
        layout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return injectUserActionInContainer(userAction, context, layout);
    }

    /**
     * The image is added first so it sits above the text in the vertical layout. Each child is
     * added only when its data is present, so a text-only action yields just a label, and an
     * action with neither yields an empty box.
     */
    private View injectUserActionInContainer(final UserAction userAction, final Context context, final LinearLayout layout){
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(android.R.color.transparent);

        if(userAction.getDrawableResId() != 0){
            ImageView img = new ImageView(context);
            img.setId(UserAction.IMAGEVIEW_ID);
            // The size comes from the action's IMAGESIZE in dp; NORMAL, the default, gives a 40 by
            // 40 dp view, converted to pixels.
            img.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(userAction.getImageSize().first, context), (int) DisplayUtils.convertDpToPixel(userAction.getImageSize().second, context)));
            img.setAdjustViewBounds(true);
            img.setImageResource(userAction.getDrawableResId());
            layout.addView(img);
        }
        // isNotBlank skips null, empty and whitespace-only text.
        if(StringUtils.isNotBlank(userAction.getText())){
            TextView txt = new TextView(context);
            txt.setId(UserAction.TEXTVIEW_ID);
            txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            txt.setText(userAction.getText());
            txt.setTextSize(userAction.getTextSizeAsFloat());
            txt.setTextColor(Color.WHITE);
            // Text without a line break is forced onto a single line, while text with one keeps
            // its lines and centres them.
            if(!userAction.getText().contains(String.valueOf('\n'))){
                txt.setSingleLine(true);
            }else{
                txt.setGravity(Gravity.CENTER);
            }
            layout.addView(txt);
        }
        // Without a listener the container gets no click handler. With one, the listener receives
        // the layout itself as its container argument.
        if(userAction.getOnClickListener() != null){
            layout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    userAction.getOnClickListener().onUserActionClick(userAction, context, layout);
                }
            });
        }
        return layout;
    }

    private View injectUserActionInMenuLayout(final UserAction userAction, final Context context, final LinearLayout layout){
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.drawable.lmb_phone_menu_selector);
        // Lets the row's selector background take on the pressed or focused state of its children.
        layout.setAddStatesFromChildren(true);

        TextView txt = new TextView(context);
        txt.setId(UserAction.TEXTVIEW_ID);
        txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ((LinearLayout.LayoutParams) txt.getLayoutParams()).setMargins((int) DisplayUtils.convertDpToPixel(30, context), 0, 0, 0);
        // Null or blank text becomes an empty label, so the weighted text view still fills the
        // left side of the row.
        txt.setText(StringUtils.isBlank(userAction.getText()) ? "" : userAction.getText());
        txt.setTextSize(userAction.getTextSizeAsFloat());
        txt.setTextColor(context.getResources().getColorStateList(R.color.lmb_phone_menu_text_selector));
        txt.setTypeface(Typeface.create("semiBold", 0));
        // The null check comes first, so an action without text never reaches contains.
        if(userAction.getText() == null || !userAction.getText().contains(String.valueOf('\n'))){
            txt.setSingleLine(true);
        }else{
            txt.setGravity(Gravity.CENTER);
        }
        layout.addView(txt);

        ImageView img2 = new ImageView(context);
        img2.setId(UserAction.IMAGEVIEW_ID);
        img2.setAdjustViewBounds(true);
        // The trailing icon is the action's own drawable at 30dp; otherwise it is an arrow at 35dp
        // when the action has a listener; otherwise it is a 1dp view set to GONE, which takes no
        // room in the row.
        if(userAction.getDrawableResId() != 0){
            img2.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(30, context), (int) DisplayUtils.convertDpToPixel(30, context)));
            img2.setImageResource(userAction.getDrawableResId());
        }else if(userAction.getOnClickListener() != null){
            img2.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(35, context), (int) DisplayUtils.convertDpToPixel(35, context)));
            img2.setImageResource(R.drawable.lmb_phone_menu_arrow_selector);
        }else{
            img2.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(1, context), (int) DisplayUtils.convertDpToPixel(1, context)));
            img2.setVisibility(View.GONE);
        }
        ((LinearLayout.LayoutParams) img2.getLayoutParams()).setMargins((int) DisplayUtils.convertDpToPixel(20, context), 0, (int) DisplayUtils.convertDpToPixel(20, context), 0);
        layout.addView(img2);

        // The handler is always attached but reads the listener at click time, so tapping a row
        // without one does nothing.
        layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(userAction.getOnClickListener() != null){
                    userAction.getOnClickListener().onUserActionClick(userAction, context, layout);
                }
            }
        });

        return layout;
    }


}
