/*
 * Lists the five transaction steps in declaration order, the order values() returns them.
 */
package com.sylavex;

/**
 * The different transaction steps.
 */
public enum TransactionStep {
	INITIALIZATION, 
	
	START_TRANSACTION,
	
	TERMINAL_RISK_MANAGEMENT,
    
    AUTHORIZATION, 
    
    COMPLETION;
    
    private static TransactionStep fromName(String name) {
        return Enum.valueOf(TransactionStep.class, name);
    }

    /**
     * Returns a new array on each call, so callers may change it freely.
     */
    public static TransactionStep[] valuesCopy() {
        return values().clone();
    }
}
