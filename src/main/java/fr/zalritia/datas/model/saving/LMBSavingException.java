/*
 * Checked exception that carries only an integer code from LMBSavingErrorCode. The code is logged
 * as an error as soon as the exception is constructed, and printStackTrace adds a warning naming
 * it.
 */
package fr.zalritia.datas.model.saving;

import fr.zalritia.datas.LMBLog;

public class LMBSavingException extends Exception {
    private int error_code;

    public LMBSavingException(int error_code) {
        LMBLog.e("LMBSavingException", "LMBSavingErrorCode : " + Integer.toString(error_code));
        this.error_code = error_code;
    }

    public int getErrorCode() {
        return error_code;
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        LMBLog.w("LMBSavingException", getMessage() + " see LMBSavingErrorCode " + getErrorCode());
    }

}
