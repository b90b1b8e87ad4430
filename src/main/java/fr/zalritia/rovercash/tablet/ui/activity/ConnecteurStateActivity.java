/*
 * Shows a status screen for a message connector: how many incoming and outgoing queue messages are
 * still unprocessed, whether the network is up, how far article photo downloads have got, and a
 * list of queued messages. onCreate loads the date formatters and the database, then initContent
 * binds the views. It then calls initSelectors, which shows the incoming list, and initHeaderInfo,
 * which fills in the counts and the photo state. The two tab selectors switch one shared ListView
 * between an incoming and an outgoing MessageAdapter. Buttons let the user email the log files or
 * force a data send, each after a yes/no confirmation.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.animation.ExpandAnimationBottom;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.edi.images.LMBImagesDaemon;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.sending.LMBSendingDataProcess;
import fr.zalritia.core.ui.typeface.TextViewSelectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Plain Activity whose state lives entirely in the fields below; nothing is saved across
 * recreation, so every count is re-queried in onCreate.
 */
public class ConnecteurStateActivity extends Activity{

    /**
     * formmatter renders dates for display and requestFormetter parses the stored date strings;
     * only the outgoing branch of MessageAdapter.getView uses them.
     */
    private SimpleDateFormat formmatter;
    private SimpleDateFormat requestFormetter;
    /**
     * Two tab-like selectors; initSelectors and OnSelectorClick keep exactly one of them selected
     * at a time.
     */
    private TextViewSelectable selectorIn;
    private TextViewSelectable selectorOut;
    private TextView headerRef;
    private TextView headerCreated;
    private TextView headerSent;
    /**
     * Both indicators come from the layout; initHeaderInfo only ever makes one of them VISIBLE and
     * never hides either.
     */
    private View internetNo;
    private View internetOk;
    private ListView msglist;
    private TextView internetState;
    private TextView nbMsg;
    private TextView imagesState;
    private TextView imagesNumberState;
    private ImageView imagesRefresh;
    private ProgressBar barImages;
    private Button btnRelanceImagesErreur;

    /**
     * Photo counters: ACharger counts rows whose statut is NULL or empty (still to download),
     * EnErreur counts rows matched by the error query in setEtatArticlePhotos.
     */
    long countArticlePhotos;
    long countArticlePhotosACharger;
    long countArticlePhotosEnErreur;

    /**
     * Resolved once in onCreate and reused by every photo count; the message counts in
     * initHeaderInfo fetch the active database again instead.
     */
    SQLiteDatabase db;

    /**
     * Refreshed on each setEtatArticlePhotos call; saved also drives the progress bar position.
     */
    private long saved;
    private long all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Formatters and db must be assigned before initContent, because initContent goes on to
        // run the header queries, which read db.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_etat_connecteur);
        formmatter = LMBDateFormatters.getDateAndTimeFormatter();
        requestFormetter = LMBDateFormatters.getFormatterForRequest();
        db = DatabaseMaster.getInstance().getActiveDatabase();
        initContent();
    }

    /**
     * Every view field is looked up before initSelectors and initHeaderInfo run, since both
     * dereference these fields and would throw NullPointerException if called earlier.
     */
    private void initContent(){
        selectorIn = (TextViewSelectable) findViewById(R.id.connecteur_msg_in);
        selectorOut = (TextViewSelectable) findViewById(R.id.connecteur_msg_out);

        internetState = (TextView) findViewById(R.id.internet_state);
        nbMsg = (TextView) findViewById(R.id.nb_waiting_msg);
        imagesState = (TextView) findViewById(R.id.images_state);
        imagesNumberState = (TextView) findViewById(R.id.images_number_state);
        imagesRefresh = (ImageView) findViewById(R.id.images_refresh);
        barImages = (ProgressBar) findViewById(R.id.images_progress);
        btnRelanceImagesErreur = (Button)findViewById(R.id.btn_relance_images_erreur);

        findViewById(R.id.validate).setOnClickListener(onValidate);
        findViewById(R.id.force_logs).setOnClickListener(onForceLogSending);
        findViewById(R.id.send_logs).setOnClickListener(onSendLog);


        headerRef = (TextView) findViewById(R.id.header_line_ref);
        headerCreated = (TextView) findViewById(R.id.header_line_created);
        headerSent = (TextView) findViewById(R.id.header_line_sent);
        internetNo = findViewById(R.id.internet_no);
        internetOk = findViewById(R.id.internet_ok);
        msglist = (ListView) findViewById(R.id.log_list);
        // The incoming list is loaded first, then the header counts and photo state.
        initSelectors();
        initHeaderInfo();



    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly without calling super; the validate button reuses this path.
        finish();
    }

    private View.OnClickListener onValidate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * After confirmation, attaches the current log file plus any rotated log files that exist and
     * opens a multi-attachment email chooser whose subject is the company name followed by "
     * Logs".
     */
    private View.OnClickListener onSendLog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final YesNoPopup yesNoPopup = new YesNoPopup(ConnecteurStateActivity.this, CommonsCore.getResourceString(R.string.assistance_procedure));
            yesNoPopup.setYesButtonText(CommonsCore.getResourceString(R.string.go_on));
            yesNoPopup.setNoButtonText(CommonsCore.getResourceString(R.string.cancel));
            yesNoPopup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    if(yes){
                        ArrayList<Uri> uris = new ArrayList<>();
                        uris.add(Uri.fromFile(new File(LMBLog.LOG_FILE_ABSOLUTE_PATH)));
                        // Rotated files 1 to 5 are attached only if present on disk, whereas the
                        // current log file is added without an existence check.
                        for (int i = 1; i < 6; ++i ) {
                            File f = new File(LMBLog.getLogFilePath(i));
                            if (f.exists()) {
                                uris.add(Uri.fromFile(f));
                            }
                        }
                        MappingManager mm = new MappingManager();
                        // If the mapped company name is null, string concatenation turns the
                        // subject into "null Logs".
                        final String entrepriseName= (String) mm.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
                        String subject = entrepriseName + " Logs";

                        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("vnd.android.cursor.dir/email");
                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        // The chooser makes the user pick the sending app every time, rather than
                        // using a default.
                        startActivity(Intent.createChooser(emailIntent , "Send email..."));
                    }
                }
            });
            yesNoPopup.show();
        }
    };

    /**
     * Same confirmation flow as log sending, but "yes" starts sendDatas instead of composing an
     * email.
     */
    private View.OnClickListener onForceLogSending = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final YesNoPopup yesNoPopup = new YesNoPopup(ConnecteurStateActivity.this, CommonsCore.getResourceString(R.string.assistance_procedure));
            yesNoPopup.setYesButtonText(CommonsCore.getResourceString(R.string.send_button));
            yesNoPopup.setNoButtonText(CommonsCore.getResourceString(R.string.cancel));
            yesNoPopup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    if(yes){
                        sendDatas();
                    }
                }
            });
            yesNoPopup.show();
        }
    };

    /**
     * The icon turns green, then setEtatArticlePhotos runs; while downloads remain,
     * setProgressionArticlePhotos turns it back to black.
     */
    private View.OnClickListener onClickImagesRefresh = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConnecteurStateActivity.this.imagesRefresh.setImageResource(R.drawable.refresh_green);
            ConnecteurStateActivity.this.setEtatArticlePhotos();
        }
    };
    /**
     * Asks the images daemon to retry failed photos, then recounts so the button and bar reflect
     * the new statuses.
     */
    private View.OnClickListener onClickRelanceImagesErreur = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LMBImagesDaemon.redownloadPhotosOnError();
            ConnecteurStateActivity.this.setEtatArticlePhotos();
        }
    };

    /**
     * Builds the sending task with the active profile cast to LMBProfile; the success popup
     * appears only when the task reports onTaskEnded, and execute() starts it.
     */
    private void sendDatas(){
        LMBSendingDataProcess task = new LMBSendingDataProcess(ConnecteurStateActivity.this, (LMBProfile) RoverCashConfig.Profiles.getActiveProfile());
        task.setOnSendingDataProgress(new LMBSendingDataProcess.OnSendingDataProgress() {
            @Override
            public void onTaskEnded() {
                MessagePopup messagePopup = new MessagePopup(ConnecteurStateActivity.this, CommonsCore.getResourceString(R.string.operation_successfull));
                messagePopup.show();
            }
        });
        task.execute();
    }

    /**
     * Counts messages not yet done, using traited for incoming and etat for outgoing. Under SQL
     * rules, NULL != 1 is not true, so for traited values 1, 0 and NULL the count is 1: rows with
     * NULL are left out.
     */
    private void initHeaderInfo(){
        long nbMsgIn = DatabaseUtils.queryNumEntries(DatabaseMaster.getInstance().getActiveDatabase(), MsgIn.TABLE, MsgIn.TABLE+".traited != 1");
        long nbMsgout = DatabaseUtils.queryNumEntries(DatabaseMaster.getInstance().getActiveDatabase(), MsgOut.TABLE, MsgOut.TABLE+".etat != 1");
        // For example, 3 unprocessed incoming and 0 outgoing messages display as " 3 entrants | 0
        // sortants".
        nbMsg.setText(" "+nbMsgIn+" entrants | "+nbMsgout+" sortants");
        if(CommonsCore.isNetworkAvailable()){
            internetState.setText(" connecté ");
            internetOk.setVisibility(View.VISIBLE);
        }else{
            internetState.setText(" non connecté ");
            internetNo.setVisibility(View.VISIBLE);
        }

        imagesRefresh.setOnClickListener(onClickImagesRefresh);
        countArticlePhotosACharger = QueryExecutor.getCountOf(db, new LMBArticlePhoto(), "statut IS NULL OR statut = ''");
        btnRelanceImagesErreur.setOnClickListener(onClickRelanceImagesErreur);

        barImages.setProgress(0);
        // The bar's maximum is the total photo count at the moment the screen opens; later
        // refreshes move the progress but never change this scale.
        barImages.setMax(Long.valueOf(QueryExecutor.getCountOf(db, new LMBArticlePhoto())).intValue());
        setEtatArticlePhotos();
    }

    /**
     * Nudges the images daemon through the service first, then recounts. With downloads pending,
     * it shows the refresh icon and progress. Otherwise it shows the finished text and offers the
     * retry button only when the error query finds rows.
     */
    private void setEtatArticlePhotos(){
        LMBDaemonManager.getService().imagesDaemon();

        saved = QueryExecutor.getCountOf(db, new LMBArticlePhoto(), "statut = 'saved'");
        all = QueryExecutor.getCountOf(db, new LMBArticlePhoto());
        // For example, 12 saved out of 40 photos reads " (12/40)".
        imagesNumberState.setText(" (" + saved + "/" + all + ")");
        // ISNULL is SQLite's postfix form of IS NULL, so this matches the same rows as the query
        // in initHeaderInfo.
        countArticlePhotosACharger =  QueryExecutor.getCountOf(db, new LMBArticlePhoto(), "statut = '' OR statut ISNULL");
        if(countArticlePhotosACharger > 0){
            imagesRefresh.setVisibility(View.VISIBLE);
            barImages.setVisibility(View.VISIBLE);
            btnRelanceImagesErreur.setVisibility(View.GONE);
            setProgressionArticlePhotos();
        }else{
            imagesRefresh.setVisibility(View.GONE);
            barImages.setVisibility(View.GONE);
            imagesState.setText(CommonsCore.getResourceString(R.string.termine));
            // This branch runs only after the empty-or-NULL count came back zero, so in practice
            // this count is driven by rows whose statut is 'error'.
            String where = "statut = 'error' or statut = ''";
            countArticlePhotosEnErreur = QueryExecutor.getCountOf(db, new LMBArticlePhoto(), where);
            if(countArticlePhotosEnErreur > 0){
                btnRelanceImagesErreur.setVisibility(View.VISIBLE);
            }else{
                btnRelanceImagesErreur.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Progress is set to the saved count; for example, with a max of 40 and 12 saved, the bar sits
     * at 12/40.
     */
    private void setProgressionArticlePhotos(){
        imagesState.setText(CommonsCore.getResourceString(R.string.en_cours));
        barImages.setProgress(Long.valueOf(saved).intValue());
        imagesRefresh.setImageResource(R.drawable.refresh_black);
    }

    /**
     * The screen always opens on the incoming tab: the in selector is selected, the out selector
     * is cleared, and the incoming list is loaded.
     */
    private void initSelectors() {
        selectorIn.setOnClickListener(OnSelectorClick);
        selectorOut.setOnClickListener(OnSelectorClick);
        selectorIn.setBackgroundDrawableSelected(R.drawable.histo_left_selected);
        selectorIn.setBackgroundDrawableUnselect(R.drawable.histo_left_unselect);
        selectorOut.setBackgroundDrawableSelected(R.drawable.histo_right_selected);
        selectorOut.setBackgroundDrawableUnselect(R.drawable.histo_right_unselected);
        selectorIn.setSelected();
        selectorOut.unselect();
        initMessageIn();
    }

    private void initMessageIn() {
        // Newest first, by descending id; every row and column of the incoming queue is loaded
        // into memory.
        String query = "select * from "+MsgIn.TABLE+" order by id desc";
        List<HashMap<String, Object>> msgIn = LMBQueryExecutor.rawSelect(query);
        // The true flag makes the adapter use the MsgIn column keys and the incoming status icons.
        msglist.setAdapter(new MessageAdapter(msgIn, true));
        headerRef.setText(CommonsCore.getResourceString(R.string.ref_msg));
        headerCreated.setText(CommonsCore.getResourceString(R.string.msg_acquitted));
        headerSent.setText(CommonsCore.getResourceString(R.string.msg_traited));
        // Called on every list swap; setOnItemClickListener replaces the previous listener rather
        // than adding a second one.
        initExpand();
    }

    private void initMessageOut() {
        // Sorted by MsgOut.PRIMARY descending, so the most recently inserted outgoing messages
        // come first.
        String query = "select * from "+MsgOut.TABLE+" order by "+MsgOut.PRIMARY + " desc";
        List<HashMap<String, Object>> msgOut = LMBQueryExecutor.rawSelect(query);
        msglist.setAdapter(new MessageAdapter(msgOut, false));
        headerRef.setText(CommonsCore.getResourceString(R.string.msg_state));
        headerCreated.setText(CommonsCore.getResourceString(R.string.msg_date_creation));
        headerSent.setText(CommonsCore.getResourceString(R.string.msg_date_send));
        initExpand();
    }

    /**
     * A row tap runs ExpandAnimationBottom, with 350 passed to it, on that row's line_to_expand
     * section; getView checks that section's visibility to decide whether a row can be recycled.
     */
    private void initExpand() {
        msglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View tool = view.findViewById(R.id.line_to_expand);
                ExpandAnimationBottom expandAnimationBottom = new ExpandAnimationBottom(tool, 350);
                tool.startAnimation(expandAnimationBottom);
            }
        });
    }

    /**
     * Column names of the incoming queue table, used as the HashMap keys of rows returned by
     * rawSelect.
     */
    public static class MsgIn {
        public static final String TABLE = "edi_messages_recu_queue";
        public static final String PRIMARY = "id_message";
        public static final String REF = "ref_lmb";
        public static final String TYPE = "ref_type_msg";
        public static final String ACQUITTED = "acquitted";
        public static final String TRAITED = "traited";
        public static final String MSG = "message";
    }

    /**
     * Column names of the outgoing queue table; dates are stored as strings in the request format.
     */
    public static class MsgOut {
        public static final String TABLE = "edi_messages_envoie_queue";
        public static final String PRIMARY = "id";
        public static final String TYPE = "ref_type_msg";
        public static final String STATE = "etat";
        public static final String DATE_CREATED = "date_created";
        public static final String DATE_SENT = "date_sent";
        public static final String MESSAGE = "message";
    }

    /**
     * A tap on the tab that is already selected does nothing. Otherwise both selectors flip
     * together, which keeps one selected, and the matching list is reloaded.
     */
    private final View.OnClickListener OnSelectorClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.connecteur_msg_in) {
                if (!selectorIn.isSelected()) {
                    selectorIn.switchState();
                    selectorOut.switchState();
                    initMessageIn();
                }
            } else if (id == R.id.connecteur_msg_out) {
                if (!selectorOut.isSelected()) {
                    selectorIn.switchState();
                    selectorOut.switchState();
                    initMessageOut();
                }
            }
        }
    };


    /**
     * Adapts the row maps from rawSelect; the in flag picks which keys are read and which status
     * icons exist in each row's holder.
     */
    private class MessageAdapter extends BaseAdapter {

        private List<HashMap<String, Object>> msg;
        private boolean in;

        public MessageAdapter(List<HashMap<String, Object>> msg, boolean in) {
            this.msg = msg;
            this.in = in;
        }

        @Override
        public int getCount() {
            return msg.size();
        }

        @Override
        public Object getItem(int position) {
            return msg.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the item click listener in initExpand uses only the clicked
            // view.
            return 0;
        }

        /**
         * Both directions inflate the same row layout. A MsgLineHolder cached in the view tag
         * avoids repeated findViewById calls when a collapsed row is recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MsgLineHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.line_etat_connecteur_msg_in, parent, false);
                holder = new MsgLineHolder();
                holder.id = (TextView) convertView.findViewById(R.id.id_msg);
                holder.type = (TextView) convertView.findViewById(R.id.type_msg);
                holder.creation = (TextView) convertView.findViewById(R.id.creation_date);
                holder.confirm = (TextView) convertView.findViewById(R.id.confirmation_date);
                holder.traited = (TextView) convertView.findViewById(R.id.traitement_date);
                holder.msg = (TextView) convertView.findViewById(R.id.msg_content);
                holder.expandLine = (LinearLayout) convertView.findViewById(R.id.line_to_expand);
                // Only the current direction's status icons are looked up; the other direction's
                // holder fields stay null.
                if (in) {
                    holder.confirCancel = convertView.findViewById(R.id.confir_cancelled);
                    holder.confirmVal = convertView.findViewById(R.id.confir_val);
                    holder.traitedVal = convertView.findViewById(R.id.traited_val);
                    holder.traitedCancel = convertView.findViewById(R.id.traited_cancelled);
                } else {
                    holder.createVal = convertView.findViewById(R.id.create_val);
                    holder.createCancel = convertView.findViewById(R.id.create_cancelled);
                }
                convertView.setTag(holder);
            } else {
                holder = (MsgLineHolder) convertView.getTag();
                // An expanded row is not recycled: inflate a fresh, collapsed one
                if (holder.expandLine.getVisibility() == View.VISIBLE) {
                    convertView = getLayoutInflater().inflate(R.layout.line_etat_connecteur_msg_in, parent, false);
                    holder = new MsgLineHolder();
                    holder.id = (TextView) convertView.findViewById(R.id.id_msg);
                    holder.type = (TextView) convertView.findViewById(R.id.type_msg);
                    holder.creation = (TextView) convertView.findViewById(R.id.creation_date);
                    holder.confirm = (TextView) convertView.findViewById(R.id.confirmation_date);
                    holder.traited = (TextView) convertView.findViewById(R.id.traitement_date);
                    holder.msg = (TextView) convertView.findViewById(R.id.msg_content);
                    holder.expandLine = (LinearLayout) convertView.findViewById(R.id.line_to_expand);
                    if (in) {
                        holder.confirCancel = convertView.findViewById(R.id.confir_cancelled);
                        holder.confirmVal = convertView.findViewById(R.id.confir_val);
                        holder.traitedVal = convertView.findViewById(R.id.traited_val);
                        holder.traitedCancel = convertView.findViewById(R.id.traited_cancelled);
                    } else {
                        holder.createVal = convertView.findViewById(R.id.create_val);
                        holder.createCancel = convertView.findViewById(R.id.create_cancelled);
                    }
                    convertView.setTag(holder);
                }
            }
            // Each listed column must be present and non-null in every row, because toString() is
            // called on each value.
            HashMap<String, Object> msg = this.msg.get(position);
            if (in) {
                // For incoming rows, the creation cell shows the ref value. The confirm cell
                // reflects the traited column, and the traited cell reflects the acquitted column.
                holder.id.setText(msg.get(MsgIn.PRIMARY).toString());
                holder.type.setText(msg.get(MsgIn.TYPE).toString());
                holder.msg.setText(msg.get(MsgIn.MSG).toString());
                holder.creation.setText(msg.get(MsgIn.REF).toString());
                // matches is a whole-string regex match, so only exactly "1" counts as processed;
                // "1.0" or " 1" show "En attente".
                if (msg.get(MsgIn.TRAITED).toString().matches("1")) {
                    holder.confirm.setText("Traité ");
                    holder.confirCancel.setVisibility(View.GONE);
                    holder.confirmVal.setVisibility(View.VISIBLE);
                } else {
                    holder.confirm.setText("En attente ");
                    holder.confirCancel.setVisibility(View.VISIBLE);
                    holder.confirmVal.setVisibility(View.GONE);
                }
                if (msg.get(MsgIn.ACQUITTED).toString().matches("1")) {
                    holder.traited.setText("Traité ");
                    holder.traitedCancel.setVisibility(View.GONE);
                    holder.traitedVal.setVisibility(View.VISIBLE);
                } else {
                    holder.traited.setText("En attente ");
                    holder.traitedCancel.setVisibility(View.VISIBLE);
                    holder.traitedVal.setVisibility(View.GONE);
                }
            } else {
                try {
                    // A ParseException in either date skips both date cells, which keep whatever
                    // text the row view already held.
                    Date created = requestFormetter.parse(msg.get(MsgOut.DATE_CREATED).toString());
                    Date send = requestFormetter.parse(msg.get(MsgOut.DATE_SENT).toString());
                    holder.confirm.setText(formmatter.format(created));
                    holder.traited.setText(formmatter.format(send));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                holder.id.setText(msg.get(MsgOut.PRIMARY).toString());
                holder.type.setText(msg.get(MsgOut.TYPE).toString());
                holder.msg.setText(msg.get(MsgOut.MESSAGE).toString());
                // For outgoing rows, the creation cell shows the etat status instead of a date,
                // while the confirm and traited cells carry the created and sent dates.
                if (msg.get(MsgOut.STATE).toString().matches("1")) {
                    holder.creation.setText("Traité ");
                    holder.createCancel.setVisibility(View.GONE);
                    holder.createVal.setVisibility(View.VISIBLE);
                } else {
                    holder.creation.setText("En attente ");
                    holder.createCancel.setVisibility(View.VISIBLE);
                    holder.createVal.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches one row's child views in the row's tag; expandLine is always set and is read to
     * decide whether a row is recycled.
     */
    private static class MsgLineHolder {
        TextView id;
        TextView type;
        TextView creation;
        TextView confirm;
        TextView traited;
        TextView msg;
        View confirCancel;
        View confirmVal;
        View traitedVal;
        View traitedCancel;
        View createCancel;
        View createVal;
        LinearLayout expandLine;
    }
}
