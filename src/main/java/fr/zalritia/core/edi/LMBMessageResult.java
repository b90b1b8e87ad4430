/*
 * Pairs a model with what happened to it: created, updated or deleted. Its result type also tells
 * whether extra data must be cleared.
 */
package fr.zalritia.core.edi;

import fr.zalritia.datas.model.LMBMetaModel;

public class LMBMessageResult {

    public static enum MessageResultType {
        CREATED(true),
        UPDATED_CLEAR_EXTRAS(true),
        UPDATED_NOT_CLEAR_EXTRAS(false),
        DELETED(true);


        /**
         * The constructor always overwrites this initial value; only UPDATED_NOT_CLEAR_EXTRAS
         * carries false.
         */
        private boolean clearExtras = true;

        MessageResultType(boolean clearExtras) {
            this.clearExtras = clearExtras;
        }

        public boolean mustClearExtras() {
            return clearExtras;
        }
    }

    private MessageResultType messageResultType;
    private LMBMetaModel model;

    public LMBMessageResult(MessageResultType messageResultType, LMBMetaModel model) {
        this.messageResultType = messageResultType;
        this.model = model;
    }

    public MessageResultType getMessageResultType() {
        return messageResultType;
    }

    public LMBMetaModel getModel() {
        return model;
    }

    public void setModel(LMBMetaModel model) {
        this.model = model;
    }
}
