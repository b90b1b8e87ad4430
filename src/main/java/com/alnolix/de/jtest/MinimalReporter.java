package com.alnolix.de.jtest;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestListener;

/**
 * Smallest possible reporter for tests.
 */
class MinimalReporter implements TestListener
{
    /**
     * Create new Listener for the supplied JTestRunner
     *
     * @param owner Owner of this listener
     */
    MinimalReporter(JTestRunner owner)
    {
        owner_ = owner;
        // Starts false, so an endTest without a prior startTest prints nothing.
        testIsOk_ = false;
    }

    // implements TestListener
    public void
        addError(Test test, Throwable t)
    {
        testIsOk_ = false;
        System.out.print("e");
    }

    // implements TestListener
    public void
        addFailure(Test test, AssertionFailedError t)
    {
        testIsOk_ = false;
        System.out.print("F");
    }

    // implements TestListener
    public void
        endTest(Test test)
    {
        // A reported test prints 'F' or 'e', and '.' appears only if neither was reported.
        // startTest resets the flag.
        if (testIsOk_) {
            System.out.print(".");
        }
    }

    // implements TestListener
    public void
        startTest(Test test)
    {
        testIsOk_ = true;
    }

    private final JTestRunner owner_;
    private boolean testIsOk_;
};
