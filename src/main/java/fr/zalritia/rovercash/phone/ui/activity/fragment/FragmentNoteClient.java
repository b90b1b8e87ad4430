/*
 * Edits a client's note: the client comes from the fragment arguments under the key "client", and
 * its note fills the text field, with a hint shown when the note is blank. When the fragment
 * pauses, a changed note is written back to the client and updated in the active database. An
 * update event is queued for saving when the active profile is an LMBProfile.
 */
package fr.zalritia.rovercash.phone.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class FragmentNoteClient extends Fragment {

    private LMBClient client;
    private EditText note;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_fragment_note_client, container, false);

        note = (EditText) layout.findViewById(R.id.client_note);

        Bundle bundle = getArguments();
        // Without arguments or a client, client stays null and onPause saves nothing.
        if(bundle != null && bundle.getParcelable("client")!= null){
            client = bundle.getParcelable("client");
            String noteTxt = client.getDataAsString("note");
            if(StringUtils.isNotBlank(noteTxt)){
                note.setText(noteTxt);
            }else{
                note.setHint(CommonsCore.getResourceString(R.string.acfh_note_nothing));
            }
        }

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();

        if(client!=null) {
            String noteTxt = note.getText().toString();
            // StringUtils.equals treats two nulls as equal, so nothing is written when text and
            // stored note match; an empty field against a null note still counts as a change and
            // stores an empty string.
            if(!StringUtils.equals(noteTxt, client.getDataAsString("note"))) {
                client.setData("note", noteTxt);
                LMBQueryExecutor.updateInActiveDatabase(client, false);

                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                if(profile instanceof LMBProfile) {
                    LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) profile, client);
                    MetaFront.queueSaveOperation(event);
                }
            }
        }
    }
}
