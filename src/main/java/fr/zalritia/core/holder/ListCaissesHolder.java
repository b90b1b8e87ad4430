/*
 * Holds one shared list of cash registers and the id of the current one, with lookup by list
 * position or by key.
 */
package fr.zalritia.core.holder;

import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.datas.holder.ListHolder;

import java.util.ArrayList;
import java.util.List;

public class ListCaissesHolder implements ListHolder<LMBCaisse>{

    private static ListCaissesHolder SINGLETON;

    private List<LMBCaisse> list = new ArrayList<>(0);
    /**
     * Starts at -1, meaning no register is chosen yet; getCurrent returns null unless a register
     * has that key.
     */
    private long id = -1;

    private ListCaissesHolder() {
    }

    public static ListCaissesHolder getInstance(){
        if(SINGLETON == null){
            SINGLETON = new ListCaissesHolder();
        }
        return SINGLETON;
    }


    @Override
    public List<LMBCaisse> getList() {
        return list;
    }

    @Override
    public void setList(List<LMBCaisse> list) {
        this.list = list;
    }

    @Override
    public LMBCaisse get(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return list.get(position);
    }

    @Override
    public LMBCaisse getById(long idCaisse) {
        // Linear scan that returns the first register whose key matches, or null when none does.
        for (LMBCaisse caisse : list){
            if(caisse.getKeyValue() == idCaisse){
                return caisse;
            }
        }
        return null;
    }

    @Override
    public void setCurrentId(long id){
        this.id = id;
    }
    @Override
    public long getCurrentId(){
        return id;
    }

    @Override
    public LMBCaisse getCurrent(){
        return getById(getCurrentId());
    }
}
