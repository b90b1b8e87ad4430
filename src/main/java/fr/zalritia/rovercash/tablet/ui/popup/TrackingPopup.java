/*
 * Shows a small list popup at a given window position, each row with an icon and a label; tapping
 * a row runs its optional action and closes the popup. alertDialogAt builds the dialog, backs its
 * ListView with TrackingListAdapter over the caller's list and positions the window. The static
 * CURRENT_POPUP tracks the popup on screen: when a new one is shown, one that is still showing is
 * cancelled and replaced, and dismissal clears the field. Opening a popup therefore closes the one
 * opened before it, across instances.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class pour une Popup en Tracking
 */
public class TrackingPopup {

    /**
     * Shared across instances; it is set in onShow and reset to null on dismiss.
     */
    private static AlertDialog CURRENT_POPUP = null;
    private List<TrackingPopupLine> trackingPopupLines;

    public TrackingPopup(List<TrackingPopupLine> trackingPopupLines) {
        this.trackingPopupLines = trackingPopupLines;
    }

    /**
     * Permet d'afficher à un endroit donné la popup
     * @param x position X
     * @param y position Y
     */
    @SuppressLint({"InflateParams", "RtlHardcoded"})
    public void alertDialogAt(Context context, int x, int y) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.popup_tracking, null, false);

        ListView listView = (ListView) view.findViewById(R.id.tracking_list);
        alertDialog.setView(view, 0, 0, 0, 0);
        listView.setAdapter(new TrackingListAdapter(context, trackingPopupLines));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row without an action just closes the popup.
                if (trackingPopupLines.get(position).getAction() != null) {
                    trackingPopupLines.get(position).getAction().onClick();
                }

                // cancel() also runs the dismiss listener, which resets CURRENT_POPUP to null.
                alertDialog.cancel();
            }
        });

        // The window feature must be requested before show(), because Android rejects it once
        // content has been added.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Nothing is dimmed behind the popup, and touches outside it or the back key close it.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CURRENT_POPUP = null;
            }
        });
        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        // TOP|LEFT gravity makes x and y offsets from the top-left corner instead of the centre.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = x;
        wmlp.y = y;

        LMBLog.d("TrackingPopup", "New TrackingPopup at " + x + "/" + y + " with " + trackingPopupLines.size() + " items");
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // A previous popup that is still showing is cancelled; a failure here is only
                // logged, so the new popup still becomes current.
                if(CURRENT_POPUP != null && CURRENT_POPUP.isShowing())
                    try{
                        CURRENT_POPUP.cancel();
                    }catch (Exception e){
                        LMBLog.w("TrackingPopup", e.getMessage());
                    }
                CURRENT_POPUP = alertDialog;
            }
        });
        alertDialog.show();

    }

    private class TrackingListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<TrackingPopupLine> items;

        public TrackingListAdapter(Context context, List<TrackingPopupLine> trackingPopupLines) {
            this.items = trackingPopupLines;
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * getItem and getItemId return placeholders; the click listener indexes trackingPopupLines
         * by position instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.object_line_tracking_popup, null, false);

            ImageView img = (ImageView) view.findViewById(R.id.icon);
            // A missing icon or a blank label keeps what the row layout shows.
            if (items.get(position).getIcon() != null)
                img.setImageDrawable(items.get(position).getIcon());

            TextView lib = (TextView) view.findViewById(R.id.libelle);
            if (StringUtils.isNotBlank(items.get(position).getLibelle()))
                lib.setText(items.get(position).getLibelle());

            return view;
        }
    }
}
