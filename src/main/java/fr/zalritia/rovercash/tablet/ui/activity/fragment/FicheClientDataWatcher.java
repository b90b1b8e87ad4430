package fr.zalritia.rovercash.tablet.ui.activity.fragment;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import fr.zalritia.core.model.LMBClient;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.tablet.ui.activity.FicheClientFragmentActivity;

/**
 * Writes what is typed in a client-sheet field into the client under the given key, and saves
 * the client (update_client) once the typing has paused for a second, so a word typed is one
 * update rather than one per letter.
 */
public class FicheClientDataWatcher implements TextWatcher {

    private static final long SAVE_DELAY_MS = 1000;

    private final LMBClient client;
    private final EditText field;
    private final String key;
    private final Handler handler;
    private final Runnable save = new Runnable() {
        @Override
        public void run() {
            try {
                ModelSaver.save(client);
            } catch (LMBSavingException e) {
                LMBLog.exception("LMBSavingException", e.getMessage(), e);
            }
        }
    };

    public FicheClientDataWatcher(LMBClient client, FicheClientFragmentActivity activity, EditText field, String key) {
        this.client = client;
        this.field = field;
        this.key = key;
        this.handler = new Handler(activity.getMainLooper());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        client.setData(key, field.getText().toString());
        handler.removeCallbacks(save);
        handler.postDelayed(save, SAVE_DELAY_MS);
    }
}
