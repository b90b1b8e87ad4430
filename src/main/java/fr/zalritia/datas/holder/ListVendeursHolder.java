/*
 * Holds one shared list of sellers and the id of the currently selected seller. getCurrent turns
 * that id back into a seller by scanning the list on each call, so it yields null until setList
 * has supplied a seller whose key equals the id given to setCurrentId. The system seller constant
 * has id -1 but is never added to the list by this class.
 */
package fr.zalritia.datas.holder;

import fr.zalritia.datas.model.LMVendeur;

import java.util.ArrayList;
import java.util.List;

public class ListVendeursHolder implements ListHolder<LMVendeur> {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ListVendeursHolder SINGLETON;
    private List<LMVendeur> list;
    private long id;

    public static final LMVendeur VENDEUR_SYSTEM;

    static {
        VENDEUR_SYSTEM = new LMVendeur();
        VENDEUR_SYSTEM.setData("id_vendeur", -1);
        VENDEUR_SYSTEM.setData("pseudo", "Vendeur");
    }


    private ListVendeursHolder() {
        this.list = new ArrayList<>(0);
        // -1 equals ListHolder.INVALID_DEFAULT_ID and means no seller is selected yet.
        this.id = -1;
    }

    public static ListVendeursHolder getInstance() {
        if (ListVendeursHolder.SINGLETON == null) {
            ListVendeursHolder.SINGLETON = new ListVendeursHolder();
        }
        return ListVendeursHolder.SINGLETON;
    }

    @Override
    public List<LMVendeur> getList() {
        return this.list;
    }

    @Override
    public void setList(List<LMVendeur> list) {
        this.list = list;
    }

    @Override
    public LMVendeur get(int position) {
        return this.list.get(position);
    }

    @Override
    public LMVendeur getById(long id) {
        LMVendeur vendeurRetour = null;

        for (LMVendeur vendeur : list) {
            // The first match wins, so a later seller with the same key is never returned.
            if (vendeur.getKeyValue() == id) {
                vendeurRetour = vendeur;
                break;
            }
        }
        return vendeurRetour;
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
    public LMVendeur getCurrent() {
        return getById(getCurrentId());
    }
}
