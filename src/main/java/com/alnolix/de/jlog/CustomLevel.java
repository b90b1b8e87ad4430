package com.alnolix.de.jlog;

import java.util.logging.Level;

/**
 * Log levels beside those of java.util.logging.Level.
 */
public class CustomLevel extends Level
{
    /** Progress messages: above INFO, below WARNING. */
    public static final Level PROGRESS = new CustomLevel("PROGRESS", 850);

    protected CustomLevel(String name, int value)
    {
        super(name, value);
    }
}
