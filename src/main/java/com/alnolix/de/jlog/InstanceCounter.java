/*
 * Counts, under one name, how many objects were created and how many are not yet reported as
 * destroyed or finalised. Callers report each step through constructed(), destroyed() and
 * finalised(), and all counter access locks this object. Decrements have no lower bound, so
 * unmatched calls push a counter below zero.
 */
package com.alnolix.de.jlog;

public class InstanceCounter
{
    private int total_           = 0;
    private int nonFinalised_    = 0;
    private int nonDestroyed_    = 0;
    private String name_         = null;

    public InstanceCounter(String name)
    {
        name_ = name;
    }

    public synchronized void constructed()
    {
        incCounters();
    }

    protected void finalize()
    {
    }

    public synchronized void destroyed()
    {
        nonDestroyed_--;
    }

    public synchronized void finalised()
    {
        nonFinalised_--;
    }

    private synchronized void incCounters()
    {
        total_++;
        nonDestroyed_++;
        nonFinalised_++;
    }

    public synchronized String getName()
    {
        return new String(name_);
    }

    public synchronized int getTotal()
    {
        return total_;
    }

    public synchronized int getNonDestroyed()
    {
        return nonDestroyed_;
    }

    public synchronized int getNonFinalised()
    {
        return nonFinalised_;
    }

    public String getInfoString()
    {
        StringBuffer res = new StringBuffer();

        // Each getter locks separately, so concurrent updates can mix moments; e.g. "  ic(X):  2
        // active, 3 in memory; 5 total".
        res.append("  ic(").append(getName()).append("): ").append(" ")
           .append(getNonDestroyed()).append(" active, ")
           .append(getNonFinalised()).append(" in memory; ")
           .append(getTotal()).append(" total");

        return res.toString();
    }

} // class InstanceCounter
