/*
 * Declares one check, checkParams, that reports invalid parameters by throwing LMBSavingException.
 */
package fr.zalritia.datas.model.saving;

public interface SafeSaving {

    public void checkParams() throws LMBSavingException;

}
