/*
 * Shows the selected client's note in a text field, starting from the "note" data or an empty
 * string. The keyboard hides whenever the field loses focus. Only a current vendor allowed to
 * administer clients gets a FicheClientDataWatcher that passes edits under the "note" key; for
 * anyone else the field cannot take focus.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.fichesClient;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.FicheClientFragmentActivity;
import fr.zalritia.rovercash.tablet.ui.activity.fragment.FicheClientDataWatcher;

public class FragmentFichesClientNotes extends Fragment {

    private LMBClient client;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        client = getArguments().getParcelable("selected_client");
        View updateView = inflater.inflate(R.layout.fragment_fiches_client_note, null);
        updateView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        EditText note = (EditText) updateView.findViewById(R.id.note_note);
        note.setText(client.getData("note","").toString());
        note.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    KeyboardUtils.hideKeyboard(getActivity(), v);
                }
            }
        });

        // Without the admin right, the field cannot be focused and no watcher is attached, so
        // nothing typed could be saved.
        if(!ListVendeursHolder.getInstance().getCurrent().canAdminClients()){
            note.setFocusable(false);
        } else {
            // The cast requires the host activity to be a FicheClientFragmentActivity.
            note.addTextChangedListener(new FicheClientDataWatcher(client, (FicheClientFragmentActivity) getActivity(), note, "note"));
        }
        return updateView;
    }
}
