/*
 * Builds the tablet screen that lists each stored configuration profile as a row, where the user
 * can make a profile active, view its technical details or remove it. Switching and removing both
 * end in an app restart, and the row whose profile matches the active one gets a filled star. The
 * top buttons start the demo profile and open the enterprise sync screen; under a Lite license
 * they instead generate data files, and the assistance button is hidden. For Lite, the details
 * popup can open PopUpLiteConfig, and onActivityResult writes the company fields it returns
 * through MappingManager.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.sending.LMBModelFileGenerationTask;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.EntrepriseSyncActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpLiteConfig;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationApp extends LMBTabletActivity {

    /**
     * Request codes passed to startActivityForResult. onActivityResult here only has a branch for
     * REQUEST_CONFIG_LITE_UPDATE; nothing in this class reacts to REQUEST_NEW_ENTREPRISE.
     */
    public static final int REQUEST_CONFIG_LITE_UPDATE = 745;
    public static final int REQUEST_NEW_ENTREPRISE = 149;

    /**
     * Inflates the screen and wires its buttons according to the license, since under Lite the
     * connect button is relabelled and bound to file generation. Rows are then added in the order
     * returned by getAllProfiles(false).
     */
    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.configuration_app, container, false);
        LinearLayout appList = (LinearLayout) mainLayout.findViewById(R.id.app_list);
        mainLayout.findViewById(R.id.start_demo).setOnClickListener(startDemo);
        Button connect = (Button) mainLayout.findViewById(R.id.connect_app);
        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            connect.setText(CommonsCore.getResourceString(R.string.generate_data_files));
            connect.setOnClickListener(generateArticleFiles);
        } else {
            connect.setOnClickListener(connectApp);
        }

        List<RoverCashProfile> profileList = RoverCashConfig.Profiles.getAllProfiles(false);
        RoverCashProfile profileActif = RoverCashConfig.Profiles.getActiveProfile();

        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            mainLayout.findViewById(R.id.assistance).setVisibility(View.GONE);
        } else {
            mainLayout.findViewById(R.id.assistance).setOnClickListener(connecteur);
        }

        for (int i = 0; i < profileList.size(); i++) {
            RoverCashProfile profile = profileList.get(i);
            // isSameAs decides which rows get the filled star; if no profile matches the active
            // one, no row is starred.
            boolean isFav = profile.isSameAs(profileActif);
            addProfileItemToList(appList, profile, isFav, i);
        }

        return mainLayout;
    }


    /**
     * Inflates one row without attaching it (attachToRoot is false), binds its star, info and
     * remove controls to this row's profile, fills in the label and version, and only then appends
     * it to listContainer.
     */
    private void addProfileItemToList(final LinearLayout listContainer, final RoverCashProfile profile, boolean isCurrentActif, int position) {
        LinearLayout profileItem = (LinearLayout) getLayoutInflater().inflate(R.layout.object_config_app_line, listContainer, false);
        ImageView appStar = (ImageView) profileItem.findViewById(R.id.app_star);
        TextView appName = (TextView) profileItem.findViewById(R.id.app_name);
        TextView appVersion = (TextView) profileItem.findViewById(R.id.app_version);

        appStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YesNoPopup popup = new YesNoPopup(ConfigurationApp.this, CommonsCore.getResourceString(R.string.change_current_app));
                popup.setYesButtonText(CommonsCore.getResourceString(R.string.reboot));
                popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean isOKClicked) {
                        if (isOKClicked) {
                            // Sync is stopped on the profile that was active before the switch,
                            // and that profile is unselected before the chosen one is made active;
                            // the restart comes only after the active profile has changed.
                            RoverCashConfig.Profiles.getActiveProfile().stopSync();
                            RoverCashConfig.Profiles.unselectActiveProfile();
                            RoverCashConfig.Profiles.setProfileActive(profile);
                            CommonsCore.restartApp(ConfigurationApp.this);
                        }
                    }
                });
                popup.show();
            }
        });

        profileItem.findViewById(R.id.app_loop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String skipped = "";
                // The register label comes from a MappingManager built with no profile argument,
                // not from this row's profile.
                String caisse = " " + (String) new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_LIBELLE);
                if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                    showLiteInfo(profile);
                } else {
                    // Write technical infos for POS/App configuration
                    List<String> technicalInfos = Arrays.asList(profile.getTechnicalInfos());
                    // Each technical info line is followed by a newline, and the register line
                    // goes last: two entries A and B give "A\nB\n", then the write_caisse text, a
                    // space and the label.
                    for (String t : technicalInfos) {
                        skipped += t + '\n';
                    }

                    skipped += CommonsCore.getResourceString(R.string.write_caisse) + caisse;
                    MessagePopup popup = new MessagePopup(ConfigurationApp.this, skipped);
                    popup.show();
                }
            }
        });

        profileItem.findViewById(R.id.app_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YesNoPopup yn = new YesNoPopup(ConfigurationApp.this, CommonsCore.getResourceString(R.string.suggest_remove_app));
                yn.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean isOKClicked) {
                        // Removal runs in this order: the EDI stops, sync stops on the currently
                        // active profile (which need not be the removed one), the removed
                        // profile's database is cleared, the active selection is dropped, and the
                        // profile is deleted from the stored list.
                        if (isOKClicked) {
                            // On arrête l'EDI
                            LMBDaemonManager.getService().stopEDI();

                            // On stop la synchro de l'appli en cours
                            RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
                            activeProfile.stopSync();

                            //On delete la base actuelle quoi qu'il arrive
                            //On get d'abord la connexion pour etre sur qu elle existe (n'existe pas si on ne vient pas de cette appli
                            LMBDatabase.getInstance().get(ConfigurationApp.this, profile).getDatabase();
                            LMBDatabase.getInstance().clear(ConfigurationApp.this, profile);

                            //on déselectionne le profil actif
                            RoverCashConfig.Profiles.unselectActiveProfile();
                            RoverCashConfig.Profiles.removeProfile(profile);

                            // Closing and validating the message both lead to the same restart.
                            MessagePopup popup = new MessagePopup(ConfigurationApp.this, CommonsCore.getResourceString(R.string.app_has_been_removed));
                            popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
                                @Override
                                public void onClose() {
                                    CommonsCore.restartApp(ConfigurationApp.this);
                                }
                            });
                            popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
                                @Override
                                public void onValidated() {
                                    CommonsCore.restartApp(ConfigurationApp.this);
                                }
                            });
                            popup.show();
                        }
                    }
                });
                yn.show();
            }
        });

        appName.setText(profile.getDisplayableLabel());

        // The version is read from a MappingManager bound to this row's profile, unlike the
        // register label.
        MappingManager manager = new MappingManager(profile);
        String lmbVersion = manager.getVariableValue(RoverCashConfig.Variables.LMB_VERSION);

        // The version cell is shown only for LMBProfile rows whose version is non-blank and is not
        // the text "null" in any letter case; otherwise it is set to GONE and takes no space.
        if (profile instanceof LMBProfile && StringUtils.isNotBlank(lmbVersion) && !StringUtils.equalsIgnoreCase("null", lmbVersion)) {
            handleLmbVersionLink(lmbVersion, appVersion);
        } else {
            appVersion.setVisibility(View.GONE);
        }

        // Marque le profil actif
        if (isCurrentActif) {
            // Rows that are not active keep the star image set in the row layout.
            appStar.setImageResource(R.drawable.favorite_full_dark);
        }
        listContainer.addView(profileItem);
    }

    /**
     * Builds the same details text as the non-Lite branch but with a fixed register label, and
     * shows it in a yes/no popup. The yes button has no action here; the relabelled no button
     * opens PopUpLiteConfig for a result under REQUEST_CONFIG_LITE_UPDATE.
     */
    private void showLiteInfo(final RoverCashProfile profile) {
        String skipped = "";
        String caisse = " Caisse 1";
        // Write technical infos for POS/App LITE configuration
        List<String> technicalInfos = Arrays.asList(profile.getTechnicalInfos());
        for (String t : technicalInfos) {
            skipped += t + '\n';
        }
        skipped += CommonsCore.getResourceString(R.string.write_caisse) + caisse;
        YesNoPopup popupLite = new YesNoPopup(this, skipped);
        popupLite.setNoButtonText(CommonsCore.getResourceString(R.string.p_modifier_article));
        popupLite.setYesButtonText(CommonsCore.getResourceString(R.string.val));
        popupLite.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean isOKClicked) {
                if (!isOKClicked) {
                    Intent popupConfigChange = new Intent(ConfigurationApp.this, PopUpLiteConfig.class);
                    startActivityForResult(popupConfigChange, REQUEST_CONFIG_LITE_UPDATE);
                }
            }
        });
        popupLite.show();
    }

    /**
     * Bound to the connect button only under Lite. After confirmation it runs
     * LMBModelFileGenerationTask and shows a success message once onPostExecute is called; the
     * per-file callback is left empty.
     */
    private View.OnClickListener generateArticleFiles = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            YesNoPopup popup = new YesNoPopup(ConfigurationApp.this, "Cette procédure est à effectuer si vous souhaitez passer à une version connectée de RoverCash.");
            popup.setYesButtonText("Continuer");
            popup.setNoButtonText("Annuler");
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean isOKClicked) {
                    if (isOKClicked) {
                        LMBModelFileGenerationTask task = new LMBModelFileGenerationTask(ConfigurationApp.this);
                        task.setOnFilesGenerated(new LMBModelFileGenerationTask.OnFilesGenerated() {
                            @Override
                            public void onSingleFileGenerated(File generatedFile) {
                            }

                            @Override
                            public void onPostExecute() {
                                MessagePopup mPopup = new MessagePopup(ConfigurationApp.this,
                                        CommonsCore.getResourceString(R.string.generate_data_files_success), "Fermer");
                                mPopup.show();
                            }
                        });
                        task.execute();
                    }
                }
            });
            popup.show();
        }
    };

    /**
     * Opens the connector state screen and is bound to the assistance button only outside Lite.
     */
    private View.OnClickListener connecteur = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getApplicationContext(), ConnecteurStateActivity.class);
            startActivity(i);
        }
    };


    private View.OnClickListener startDemo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // finish only marks this screen to close, so the remaining steps still run. The demo
            // profile becomes active, the current document is dropped, and the home screen starts
            // with CLEAR_TOP, which brings an instance already in the task forward and clears the
            // activities above it.
            ConfigurationApp.this.finish();
            //setProfil de démo
            RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
            //Abandon du document en cours
            CurrentDocumentHolder.getInstance().dropCurrentDocument();
            Intent intent = new Intent(ConfigurationApp.this, Accueil.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    private View.OnClickListener connectApp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the enterprise sync screen for a result tagged REQUEST_NEW_ENTREPRISE, with
            // CLEAR_TOP set on the intent.
            Intent connectApp = new Intent(ConfigurationApp.this, EntrepriseSyncActivity.class);
            connectApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (ConfigurationApp.this instanceof Activity) {
                startActivityForResult(connectApp, REQUEST_NEW_ENTREPRISE);
            }
        }
    };

    /**
     * Acts only on a result from PopUpLiteConfig that carries CONFIG_LITE_DONE. It reads the nine
     * company fields from the extras and stores each one under its matching COMPANY_* variable,
     * through a MappingManager built with no profile argument.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONFIG_LITE_UPDATE && resultCode == PopUpLiteConfig.CONFIG_LITE_DONE) {
            String entreprise_name = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_NAME);
            String entreprise_address = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_ADDRESS);
            String entreprise_cp = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_CP);
            String entreprise_city = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_CITY);
            String entreprise_country = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_COUNTRY);
            String entreprise_email = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_EMAIL);
            String entreprise_phone = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_PHONE);
            String entreprise_website = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_WEBSITE);
            String entreprise_siret = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_SIRET);

            MappingManager mappingManager = new MappingManager();
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_NAME, entreprise_name);
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS, entreprise_address);
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_CP, entreprise_cp);
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_CITY, entreprise_city);
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY, entreprise_country);
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_MAIL, entreprise_email);
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_PHONE, entreprise_phone);
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE, entreprise_website);
            mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_SIRET, entreprise_siret);
        }
    }

    /**
     * Shows the version text. When that text sorts before "6.140" by plain String comparison (for
     * example "6.100"), the text turns red and a tap shows the lmb_version_old message followed by
     * that threshold.
     */
    private void handleLmbVersionLink(final String lmbVersion, TextView textView) {
        textView.setText(lmbVersion);
        if (lmbVersion.compareTo("6.140") < 0) {
            textView.setTextColor(Color.RED);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessagePopup popup = new MessagePopup(ConfigurationApp.this, CommonsCore.getResourceString(R.string.lmb_version_old) + "6.140");
                    popup.show();
                }
            });
        }
    }

    /**
     * Back navigation from this screen leads to ConfigurationMenu.
     */
    @Override
    protected Class getPreviousClassActivity() {
        return ConfigurationMenu.class;
    }
}
