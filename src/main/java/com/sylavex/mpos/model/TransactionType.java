/*
 * Lists the kinds of transaction, with a private lookup by name and a method that gives callers a
 * copy of all values.
 */
package com.sylavex.mpos.model;

public enum TransactionType
{
    CREDIT,
    DEBIT,
    VOID,
    DUPLICATE,
    HARDWARE_REPORT;


    private static TransactionType parseType(String type) {
        return TransactionType.valueOf(com.sylavex.mpos.model.TransactionType.class, type);
    }

    public static TransactionType[] copyValues() {
        return TransactionType.values().clone();
    }

}
