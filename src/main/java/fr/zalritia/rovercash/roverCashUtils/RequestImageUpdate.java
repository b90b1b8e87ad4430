/*
 * Re-saves article photos through LMBImageSaver when the active profile's photo model is out of
 * date, showing progress in a dialog. executeUpdate loads the article photos and tests only the
 * first one. If that photo is outdated, a popup asks to start, and validating it runs
 * RequestImageUpdateTask on the shared images executor. The task builds the dialog in
 * onPreExecute, filling the view fields that updateState and operationSuccess use later. It then
 * processes each photo off the main thread and posts each progress step back to the main looper.
 * The last step stores the updated flag and shows the button that closes the dialog.
 */
package fr.zalritia.rovercash.roverCashUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.images.LMBImageSaver;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Cette classe met à jour toutes les images des articles de l'application.
 */
public class RequestImageUpdate {

    /**
     * Filled by executeUpdate and walked by the task; its size is the total that progress is
     * measured against.
     */
    private List<LMBArticlePhoto> photos;
    private int nbPhoto = 0;
    /**
     * These view fields are assigned in onPreExecute from the inflated layout and stay null until
     * the task starts, so updateState and operationSuccess must only run after that.
     */
    private TextView msg;
    private TextView photoTxt;
    private ProgressBar progressBar;
    private Button validate;
    private AlertDialog alertDialog;
    private Context context;
    /**
     * Asked to reload its article list once the user closes the finished dialog.
     */
    private Accueil activity;

    public RequestImageUpdate(Context context, Accueil activity){
        this.context = context;
        this.activity = activity;
    }

    /**
     * Lance la mise à jour
     */
    public void executeUpdate() {

        this.photos = new ArrayList<>();
        this.photos = UIFront.getListOf(new LMBSimpleSelect(LMBArticlePhoto.class));

        if(!photos.isEmpty()) {
            RoverCashProfile profileEtablissement = RoverCashConfig.Profiles.getActiveProfile();
            // Only the first photo decides whether anything runs; if it already matches the active
            // profile, no popup appears and no other photo is checked.
            boolean photoIsUpdated = photos.get(0).photoModelIsUpdated(profileEtablissement);

            if (!photoIsUpdated) {
                // Set before the task starts because updateState divides by it; it is non-zero
                // here since the list is not empty.
                nbPhoto = photos.size();
                final MessagePopup popup = new MessagePopup(context, CommonsCore.getResourceString(R.string.sys_img_update), "Lancer...");
                popup.setCancellable(false);
                popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                    @Override
                    public void onValidated() {
                        popup.dismiss();
                        // A new task is created on each validation because an AsyncTask instance
                        // can only be executed once.
                        new RequestImageUpdateTask().executeOnExecutor(CommonsCore.ROVERCASH_IMAGES_EXECUTOR);
                    }
                });
                popup.show();
            }
        }
    }

    /**
     * Met à jour la progress bar
     * @param increment le nombre d'image mis à jour.
     */
    private void updateState(int increment) {
        photoTxt.setText("Progression : " + increment + "/" + nbPhoto);
        // Integer percentage of processed photos: 3 of 7 gives 300 / 7 = 42, and the last photo
        // gives exactly 100.
        progressBar.setProgress((increment * 100) / nbPhoto);
        // The counter advances for every photo, including ones skipped or whose file is missing,
        // so the last posted step equals nbPhoto.
        if (increment == nbPhoto) {
            operationSuccess();
        }
    }

    /**
     * Informe l'utilisateur que la mise à jour est terminée en masquant la progress bar et en affichant le bouton.
     */
    private void operationSuccess() {
        LMBLog.d("RequestImageUpdate", "Update articles photo is a success.");
        new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_IMAGE_SYSTEM_UPDATED, true);

        msg.setText(CommonsCore.getResourceString(R.string.maj_terminee));
        photoTxt.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // The dialog cannot be cancelled or dismissed by touching outside, so this button is what
        // closes it; clicking it then asks the activity to reload its article list.
        validate.setVisibility(View.VISIBLE);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                activity.initArticleList();
            }
        });
    }

    private class RequestImageUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the view fields are set before any
            // progress step is posted.
            LinearLayout view = (LinearLayout) ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_update_window, null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);


            validate = (Button) view.findViewById(R.id.validate);
            progressBar = (ProgressBar) view.findViewById(R.id.synchronising_progressbar);
            photoTxt = (TextView) view.findViewById(R.id.progressing_text);
            msg = (TextView) view.findViewById(R.id.message);

            progressBar.setProgress(0);
            progressBar.setMax(100);
            progressBar.setVisibility(View.VISIBLE);

            alertDialog = alertDialogBuilder.create();
            alertDialog.setView(view, 0, 0, 0, 0);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);

            alertDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            RoverCashProfile profileEtablissement = RoverCashConfig.Profiles.getActiveProfile();

            int increment = 0;
            for (final LMBArticlePhoto articlePhoto : photos) {
                increment++;
                // Each photo is checked again here, so photos that already match the profile are
                // counted but not re-saved.
                boolean need_update = !articlePhoto.photoModelIsUpdated(profileEtablissement);

                LMBLog.d("RequestImageUpdate", "Need update : " + need_update + " : " + articlePhoto.getDataAsString("fichier"));

                if (need_update) {
                    File oldFile = new File(articlePhoto.getDataAsString("fichier"));
                    // A photo whose file is missing is skipped without error but still counts
                    // toward progress.
                    if(oldFile.exists()){
                        LMBImageSaver saver = new LMBImageSaver(profileEtablissement, articlePhoto, oldFile);
                        // Saves synchronously on this background thread, so photos are handled one
                        // after another in list order.
                        saver.executeSync();
                    }
                }


                // Widgets may only be touched on the main thread, so each progress step is posted
                // to the main looper.
                final Handler handler = new Handler(Looper.getMainLooper());
                // The anonymous Runnable needs a final value, and the loop counter keeps changing,
                // so each step captures its own copy.
                final int finalIncrement = increment;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateState(finalIncrement);
                    }
                });

            }

            return null;
        }
    }
}
