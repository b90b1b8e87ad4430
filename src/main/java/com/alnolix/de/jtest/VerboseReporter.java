package com.alnolix.de.jtest;

import java.util.logging.Logger;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;

/**
 * Verbose reporter for tests.
 */
class VerboseReporter implements TestListener
{
    /**
     * Create new Listener for the supplied JTestRunner
     *
     * @param owner Owner of this listener
     */
    VerboseReporter(JTestRunner owner)
    {
        owner_ = owner;
        testIsOk_ = false;
    }

    // implements TestListener
    public void
        addError(Test test, Throwable t)
    {
        testIsOk_ = false;

        /* Debug report */
        getLogger().fine("Exception: " + test + ": " + t.toString() + "(Stackdump will be included in report, see below)");
        
        /* Report */
        System.out.print("exception: " + test + " caugth unexpected " + t.toString());
    }

    // implements TestListener
    public void
        addFailure(Test test, AssertionFailedError t)
    {
        testIsOk_ = false;

        /* Debug report */
        getLogger().fine("Failed:    " + test);

        /* Report */
        System.out.print("failed:    " + test);
    }

    // implements TestListener
    public void
        endTest(Test test)
    {
        // Error and failure text is printed without a line break. This method always ends the
        // line, so each test yields one output line.
        if (testIsOk_) {
            /* Debug report */
            getLogger().finer("okay:      " + test);

            /* Report */
            System.out.print("okay:      " + test);
        }
        /* Terminate the line of this test */
        System.out.println("");
    }

    // implements TestListener
    public void
        startTest(Test test)
    {
        testIsOk_ = true;
    }

    protected Logger
        getLogger()
    {
        // Same name as JTestRunner.getLogger, so the root level and handlers set in
        // configureLogging apply.
        return Logger.getLogger("ingenico.de.jtest");
    }

    private final JTestRunner owner_;
    private boolean testIsOk_;
};
