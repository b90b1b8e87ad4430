/*
 * Holds the sale being entered at the till plus a list of sales put on hold. Changing the current
 * sale or parking one goes through doSaveOrUpdate, which writes the current sale only when it has
 * content.
 */
package fr.zalritia.core.holder;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.holder.ListVendeursHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ListVentesHolder {

    private static ListVentesHolder SINGLETON;

    private LMBVente currentVente;
    private List<LMBVente> list = new ArrayList<>(0);

    private ListVentesHolder() {
        // The first sale is for the counter client, the seller currently selected in
        // ListVendeursHolder and the present time.
        currentVente = new LMBVente(ListClientsHolder.CLIENT_COMPTOIR,
                ListVendeursHolder.getInstance().getCurrent(),
                Calendar.getInstance().getTime());
    }

    public static ListVentesHolder getInstance(){
        if(SINGLETON == null){
            SINGLETON = new ListVentesHolder();
        }
        return SINGLETON;
    }

    public void setCurrentVente(LMBVente currentVente) {
        this.currentVente = currentVente;
        doSaveOrUpdate();
    }

    public LMBVente getCurrentVente() {
        // A null current sale is replaced by a fresh counter sale. It goes through
        // setCurrentVente, and so also through doSaveOrUpdate.
        if(this.currentVente != null) {
            return this.currentVente;
        }else{
            setCurrentVente(new LMBVente(ListClientsHolder.CLIENT_COMPTOIR,
                    ListVendeursHolder.getInstance().getCurrent(),
                    Calendar.getInstance().getTime()));
            return this.currentVente;
        }
    }

    public void addVente(LMBVente vente){
        this.list.add(vente);
        // Marks the parked sale with status "enattente" and queues its update, then saves the
        // current sale too.
        vente.setData("vente_statut", "enattente");
        MetaFront.queueUpdateOperation(vente, true);
        doSaveOrUpdate();
    }

    public boolean removeVente(LMBVente vente){
        // Only removes the sale from the in-memory list; its stored status is not changed here.
        return this.list.remove(vente);
    }

    public List<LMBVente> getList() {
        return list;
    }

    public void setList(List<LMBVente> list) {
        this.list = list;
    }

    public LMBVente get(int position) {
        return list.get(position);
    }

    public LMBVente getById(long idVente) {
        for (LMBVente vente : list){
            if(vente.getKeyValue() == idVente){
                return vente;
            }
        }
        return null;
    }

    private void doSaveOrUpdate(){
        // An empty sale is never written. A key of -1 means the sale has not been stored yet, so
        // it is saved directly in the active database; otherwise an update is queued through
        // MetaFront.
        if(!currentVente.isEmpty()){
            if(currentVente.getKeyValue() == -1){
                LMBQueryExecutor.saveInActiveDatabase(currentVente);
            }else{
                MetaFront.queueUpdateOperation(currentVente, true);
            }
        }
    }

}
