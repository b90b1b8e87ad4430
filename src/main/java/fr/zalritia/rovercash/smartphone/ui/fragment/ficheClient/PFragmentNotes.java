/*
 * Lets the user view and edit a client's note. onStart reloads the client by its key and puts the
 * stored note into the text field. onStop writes the field's text back into that client and saves
 * it, so edits are stored each time the fragment stops.
 */
package fr.zalritia.rovercash.smartphone.ui.fragment.ficheClient;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.rovercash.R;

public class PFragmentNotes extends Fragment {

    private EditText note;
    private LMBClient client;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        client = getArguments().getParcelable("selected_client");
        View noteView = inflater.inflate(R.layout.p_client_notes, null);
        note = (EditText)noteView.findViewById(R.id.note_client);
        return  noteView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading replaces the parceled argument copy, so the field shows the stored note rather
        // than the snapshot taken when the fragment was created.
        client = (LMBClient) UIFront.getById(new LMBSimpleSelectById(LMBClient.class, client.getKeyValue()));
        note.setText(client.getNote());

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            client.setNote(note.getText().toString());
            ModelSaver.save(client);
        } catch (LMBSavingException e) {
            // A failed save is only printed, and the edited text is not written again until the
            // next onStop.
            e.printStackTrace();
        }
    }
}
