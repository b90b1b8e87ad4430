package fr.zalritia.core.holder;

import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.model.document.LMDocument;

/**
 * Cette classe maintien une référence du document (Devis/Commande/Blc/Vente) en cours.
 */
public class CurrentDocumentHolder {
    /**
     * Created when the class is loaded, so getInstance needs no locking.
     */
    private static final CurrentDocumentHolder SINGLETON = new CurrentDocumentHolder();

    private LMDocument currentDocument;

    /**
     * Decides which type instanciateNewCurrentDocument builds; it starts as VENTE. Changing it
     * only affects documents created afterwards.
     */
    private DEFAULT_DOC_TYPE defaultDocType;

    /**
     * Each constant is a single shared instance, so the attached document is overwritten by the
     * next call that returns the same constant. Read getDocument before making another request.
     */
    public enum Result{
        SET, REQUEST_CONFIRMATION_HAS_DOC_LINES, REQUEST_CONFIRMATION_HAS_PAY_METHS;

        private LMDocument document;

        private Result setDocument(LMDocument document){
            this.document = document;
            return this;
        }

        public LMDocument getDocument(){
            return document;
        }

    }

    public enum DEFAULT_DOC_TYPE{
        VENTE,
        BLC,
        CDC,
        DEV
    }

    private CurrentDocumentHolder() {
        defaultDocType = DEFAULT_DOC_TYPE.VENTE;
    }

    public static CurrentDocumentHolder getInstance(){
        return SINGLETON;
    }

    public void setDefaultDocType(DEFAULT_DOC_TYPE defaultDocType) {
        this.defaultDocType = defaultDocType;
    }

    /**
     * Creates a document of the default type on first access, so this never returns null.
     */
    public synchronized LMDocument getCurrentDocument(){
        if(currentDocument == null){
            currentDocument = instanciateNewCurrentDocument();
        }
        return currentDocument;
    }

    public synchronized Result requestNewDevis(){
        return requestNewDevis(false);
    }
    public synchronized Result requestNewDevis(boolean confirmed){
        return requestNewDocument(new LMBDevis(), confirmed);
    }

    public synchronized Result requestNewCommande(){
        return requestNewCommande(false);
    }
    public synchronized Result requestNewCommande(boolean confirmed){
        return requestNewDocument(new LMBCommande(), confirmed);
    }

    public synchronized Result requestNewBlc(){
        return requestNewBlc(false);
    }
    public synchronized Result requestNewBlc(boolean confirmed){
        return requestNewDocument(new LMBBlc(), confirmed);
    }

    public synchronized Result requestNewVente(){
        return requestNewVente(false);
    }
    public synchronized Result requestNewVente(boolean confirmed){
        return requestNewDocument(new LMBVente(), confirmed);
    }

    public synchronized Result requestNewDocument(LMDocument document){
        return requestNewDocument(document, false);
    }

    /**
     * Cette méthode controle l'existence d'un document en cours afin d'éviter l'écrasement de ce dernier.
     * Sans confirmation :
     *  - s'il y a des moyens de paiements dans le document en cours, l'appareil ressort un
     *  REQUEST_CONFIRMATION_HAS_PAY_METHS ;
     *  - sinon, s'il y a des lignes de documents dans le document en cours, l'appareil ressort un
     *  REQUEST_CONFIRMATION_HAS_DOC_LINES.
     * Avec confirmation, l'ancien document est supprimé.
     *
     * Le nouveau document devient ensuite le document en cours et est enregistré.
     *
     * @param confirmed boolean est à true si l'utilisateur à déjà confirmé précédement le remplassement
     *                  du document en cours.
     * @return le résultat de l'opération soit REQUEST_CONFIRMATION_HAS_DOC_LINES ou REQUEST_CONFIRMATION_HAS_PAY_METHS si
     * il y a encore besoin confirmation de la part de l'utilisateur. Ou SET si tout est bon.
     */
    public synchronized Result requestNewDocument(LMDocument document, boolean confirmed){
        // The field is read directly, so no document is created here if none exists yet.
        LMDocument oldDocument = currentDocument;
        if(confirmed){
            MetaFront.queueDeleteOperation(oldDocument);
        }else{
            // Payments are checked before lines, so a document with both reports
            // REQUEST_CONFIRMATION_HAS_PAY_METHS. The current document stays unchanged and is
            // returned inside the result.
            if(!oldDocument.getPayments().getPaymentsList().isEmpty()) return Result.REQUEST_CONFIRMATION_HAS_PAY_METHS.setDocument(oldDocument);
            if(!oldDocument.getDocLines().isEmpty()) return Result.REQUEST_CONFIRMATION_HAS_DOC_LINES.setDocument(oldDocument);
        }
        currentDocument = document;
        // Unlike setCurrentDocument, the new document is saved immediately.
        currentDocument.doSaveOrUpdate();
        return Result.SET.setDocument(document);
    }

    /**
     * Swaps in the document without saving it. The old one is queued for deletion only when
     * removeOldDoc is true, and it is returned either way.
     */
    public synchronized LMDocument setCurrentDocument(LMDocument document, boolean removeOldDoc){
        LMDocument oldDoc = currentDocument;
        if(removeOldDoc) MetaFront.queueDeleteOperation(oldDoc);
        currentDocument = document;
        return oldDoc;
    }

    /**
     * Remplace le document en cours par une nouvelle instance, sans le supprimer.
     * @return Le document précédemment en cours
     */
    public synchronized LMDocument dropCurrentDocument(){
        LMDocument oldDoc = currentDocument;
        currentDocument = instanciateNewCurrentDocument();
        return oldDoc;
    }

    public synchronized LMDocument deleteCurrentDocument(){
        LMDocument oldDocument = currentDocument;
        // The null check is needed because the field is only filled lazily. Unlike
        // dropCurrentDocument, the old document is queued for deletion.
        if(oldDocument != null) MetaFront.queueDeleteOperation(oldDocument);
        currentDocument = instanciateNewCurrentDocument();
        return oldDocument;
    }

    /**
     * These type checks read the field directly, so they all return false until a document has
     * been created.
     */
    public synchronized boolean isDevis(){
        return (currentDocument instanceof LMBDevis);
    }

    public synchronized boolean isCommande(){
        return (currentDocument instanceof LMBCommande);
    }

    public synchronized boolean isBlc(){
        return  (currentDocument instanceof LMBBlc);
    }

    public synchronized boolean isVente(){
        return  (currentDocument instanceof LMBVente);
    }

    public synchronized boolean isEmpty(){
        // This does not create a document lazily, unlike getCurrentDocument.
        return currentDocument.isEmpty();
    }

    /**
     * Instancie un nouveau document selon le type de document par défaut.
     *
     * @return le document instacié.
     */
    private LMDocument instanciateNewCurrentDocument(){
        LMDocument document;
        switch (defaultDocType){
            case VENTE:
                document = new LMBVente();
                break;
            case BLC:
                document = new LMBBlc();
                break;
            case CDC:
                document = new LMBCommande();
                break;
            case DEV:
                document = new LMBDevis();
                break;
            default:
                // Falls back to a sale for any DEFAULT_DOC_TYPE constant that has no case of its
                // own.
                document = new LMBVente();
                break;
        }
        return document;
    }
}
