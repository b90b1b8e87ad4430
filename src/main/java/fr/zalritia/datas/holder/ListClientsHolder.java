/*
 * Holds one shared list of clients and the id of the currently selected client. getCurrent turns
 * that id back into a client by scanning the list on each call, so it yields null until setList
 * has supplied a client whose key equals the id given to setCurrentId. The walk-in client constant
 * has id -1 but is never added to the list by this class.
 */
package fr.zalritia.datas.holder;

import fr.zalritia.datas.model.LMClient;

import java.util.ArrayList;
import java.util.List;

public class ListClientsHolder implements ListHolder<LMClient> {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ListClientsHolder SINGLETON;
    private List<LMClient> list;
    private long id;

    public static final LMClient CLIENT_COMPTOIR;

    static {
        CLIENT_COMPTOIR = new LMClient();
        CLIENT_COMPTOIR.setData("id_client", -1);
        CLIENT_COMPTOIR.setData("nom_complet", "Client comptoir");
    }

    private ListClientsHolder() {
        this.list = new ArrayList<>(0);
        // -1 equals ListHolder.INVALID_DEFAULT_ID and means no client is selected yet.
        this.id = -1;
    }

    public static ListClientsHolder getInstance() {
        if (ListClientsHolder.SINGLETON == null) {
            ListClientsHolder.SINGLETON = new ListClientsHolder();
        }
        return ListClientsHolder.SINGLETON;
    }

    @Override
    public List<LMClient> getList() {
        return this.list;
    }

    @Override
    public void setList(List<LMClient> list) {
        this.list = list;
    }

    @Override
    public LMClient get(int position) {
        return this.list.get(position);
    }

    @Override
    public LMClient getById(long id) {
        LMClient retour = null;

        for (LMClient client : list) {
            // The first match wins, so a later client with the same key is never returned.
            if (client.getKeyValue() == id) {
                retour = client;
                break;
            }
        }

        return retour;
    }

    @Override
    public void setCurrentId(long id) {
        this.id = id;
    }

    @Override
    public long getCurrentId() {
        return this.id;
    }

    @Override
    public LMClient getCurrent() {
        return getById(getCurrentId());
    }
}
