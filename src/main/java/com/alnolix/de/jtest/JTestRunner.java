/*
 * Runs JUnit 3 tests from the command line, with this runner itself serving as the suite that
 * holds every test class named in the arguments. doMain reads the flags and class names, adds each
 * class as a test suite, sets up file logging, runs the suite with a listener chosen by the flags,
 * then prints a report and returns an exit status. The debug_, verbose_ and stop_ flags are shared
 * state: they are set while arguments are parsed and then read by configureLogging, runTests,
 * runTest and report. Flags may appear anywhere among the class names, because every argument is
 * parsed before logging is set up or any test runs.
 */
package com.alnolix.de.jtest;

import com.alnolix.de.jlog.LogUtil;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import junit.framework.Test;
import junit.framework.TestFailure;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * Generic runner
 */
public class JTestRunner extends TestSuite
{
    public static void
    main(String[] args)
    {
        // The return value of doMain becomes the process exit code: 0 when nothing failed, bit 2
        // set for failures and bit 4 set for errors, so a run with both exits with 6.
        System.exit(new JTestRunner().doMain(args));
    }

    public
    JTestRunner()
    {
        super();
        debug_ = false;
        verbose_ = false;
        stop_ = false;
    }

    public int
        doMain(String[] args)
    {
        // With no arguments the JVM exits with status 1 here, so doMain never returns in this
        // case.
        if (args.length == 0) {
            usage();
            System.exit(1);
        }

        Date startTime = new Date();
        println("Starting test at " + startTime);

        // Holds one message per class that could not be added; report uses its size to mark the
        // run FAILED even when every loaded test passed.
        Vector construction_errors = new Vector();

        /* Always attempt to construct the suite */
        println("Constructing suite:");
        for (int i = 0; i < args.length; ++i)
        {
            String opt = args[i];

            // An unknown "--" option prints usage and exits with 1, even if some suites were
            // already added.
            if (opt.startsWith("--")) {
                /* This seems to be a command line flag */
                if (opt.compareTo("--debug") == 0) {
                    println("    Setting debug mode");
                    debug_ = true;
                } else
                if (opt.compareTo("--verbose") == 0) {
                    println("    Setting verbose mode");
                    verbose_ = true;
                } else
                if (opt.compareTo("--stop") == 0) {
                    println("    Will stop on first error");
                    stop_ = true;
                } else {
                    println("** JTestRunner: Invalid command line option: " + opt);
                    usage();
                    System.exit(1);
                }
            } else {
                /* Assume that this is a class that is supposed to implement
                 * Test
                 */
                try {
                    String tsName = opt.toString();
                    println("    Adding test suite " + tsName);
                    // Any exception from loading or adding the class is caught and recorded below,
                    // so the remaining arguments are still processed.
                    Class ts = Class.forName(tsName);
                    addTestSuite(ts);
                } catch (Exception e) {
                    construction_errors.addElement("Class " + opt + " not found!");
                }
            }
        }

        // Runs after parsing so the flags can pick the root log level. The boolean result is not
        // checked, so a log file that cannot be opened only prints a message and the tests still
        // run.
        configureLogging();

        /* Run tests, report and return */
        int exitStatus = report(construction_errors, runTests(this, construction_errors));
        Date endTime = new Date();

        // Integer division truncates to whole seconds; a run of 1999 ms reports 1.
        long secondsRunning = (endTime.getTime() - startTime.getTime() ) / 1000;
        println("Ending test at " + endTime + ". Test ran " + secondsRunning + " seconds.");

        return exitStatus;
    }

    /**
     * Run all tests contained in the given suite
     * @return TestResult of the run
     */
    public TestResult
        runTests(TestSuite testSuite, Vector errors)
    {
        TestResult result = new TestResult();

        // With no flags the minimal reporter prints one character per test. With --debug or
        // --verbose the verbose reporter prints one line per test, so output must begin on a fresh
        // line.
        if (!debug_ && !verbose_) {
            result.addListener(getMinimalReporter());
        } else {
            /* Start on a fresh line */
            println();
            result.addListener(getVerboseReporter());
        }

        print("Running suite: ");

        /* Start dot at beginning of line for proper debug report */
        if (debug_ || verbose_) {
            println();
        }

        // When testSuite is this runner, TestSuite.run calls this class's runTest for each test,
        // which is where --stop takes effect.
        testSuite.run(result);

        println();
        return result;
    }

    public void
        run(TestResult result)
    {
        super.run(result);
    }

    public void
        runTest(Test test, TestResult result)
    {
        getLogger().finest("Running test " + test);
        
        super.runTest(test, result);
        // wasSuccessful covers every test run so far, not only this one. Calling result.stop()
        // makes TestSuite.run skip the tests that remain.
        if (!result.wasSuccessful() && stop_) {
            println("  ** non successful test: " + test);
            println("  ** STOP.");
            result.stop();
        } else
        if (!result.wasSuccessful()) {
            getLogger().fine("failed test " + test);
        }
    }

    /**
     * Configure logging
     */
    protected boolean
        configureLogging()
    {
        try
        {
            /* Log always to file */
            println("Will log to: " + filename_log+ " and " + filename_xml);

            java.util.logging.FileHandler logHandlerText, logHandlerXml;
            // Each FileHandler opens its file by the name given; an IOException from either
            // handler is caught at the end of the method, which then returns false.
            logHandlerText = new java.util.logging.FileHandler(filename_log);
            logHandlerXml = new java.util.logging.FileHandler(filename_xml);

            /* text: format w/ SimpleFormatter */
            java.util.logging.SimpleFormatter formatterText;
            formatterText = new java.util.logging.SimpleFormatter();
            logHandlerText.setFormatter(formatterText);

            /* xml: format w/ XMLFormatter */
            java.util.logging.XMLFormatter formatterXml;
            formatterXml = new java.util.logging.XMLFormatter();
            logHandlerXml.setFormatter(formatterXml);

           /* Set levels for logging */
            logHandlerText.setLevel(java.util.logging.Level.ALL);
            logHandlerXml.setLevel(java.util.logging.Level.ALL);

            // The levels are ALL with --debug, FINER with --verbose and FINE otherwise; --debug
            // wins when both flags are given.
            if (debug_) {
                /* Capture all messages to logging system */
                java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.ALL);
            } else
            if (verbose_) {
                /* Capture messages from finer to logging system */
                java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.FINER);
            } else {
                /* Capture messages from fine to logging system */
                java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.FINE);
            }

            /* Capture messages to logging system */
            java.util.logging.Logger.getLogger("").addHandler(logHandlerText);
            java.util.logging.Logger.getLogger("").addHandler(logHandlerXml);

            // These three lines show which level is active: the finest line appears only with
            // --debug, the finer line with --debug or --verbose, and the fine line always.
            getLogger().finest("JTest DEBUG logging (finest)");
            getLogger().finer("JTest VERBOSE logging (finer)");
            getLogger().fine("JTest Always in file (fine)");

            return true;
        } catch (java.io.IOException e) {
            println("IOException while creating FileHandler: " + e.toString());
            return false;
        }
    }

    private int
        report(Vector construction_errors, TestResult result)
    {   
        /* Determine endstate */
        int total = result.runCount();
        int failed = result.failureCount();
        int error = result.errorCount();
        boolean passed = result.wasSuccessful();

        String status;
        // Any construction error forces the FAILED status, though it adds no bit to the exit
        // status.
        if (construction_errors.size() > 0) {
            passed = false;
        }
        if (passed) {
            status = "OK.";
        } else {
            status = "FAILED!";
        }

        println("===============================");
        println("Ran " + total + " test(s). Status: " + status);
        
        /* Show construction errors */
        report("Constructor errors", construction_errors.elements(), verbose_ || debug_);

        report("Errors", result.errors(), verbose_ || debug_);

        /* Show failures */
        report("Failures", result.failures(), debug_);

        println("===============================");
        // The ok count is derived: 10 run with 2 failures and 1 error gives 7 ok.
        println("Summary: " + status +
                " (" +
                total + " total" +
                ". " + (total - failed - error) + " ok" +
                ". " + failed + " failed" +
                ", " + error + " error" +
                ") " +
                ((construction_errors.size() > 0) ?  (construction_errors.size() + " construction error(s)!") : ""));
        println();
        // Failures set bit 2 and errors set bit 4; 3 failures and 0 errors give 2.
        int exitStatus = 0;
        if (failed > 0) {
            exitStatus = exitStatus | 2;
        }
        if (error > 0) {
            exitStatus = exitStatus | 4;
        }
        return exitStatus;
    }

    private void
        report(String type, Enumeration e, boolean haltWhenEmpty)
    {
        // A null or empty enumeration prints nothing, not even the heading.
        if (e != null && e.hasMoreElements())
        {
            getLogger().fine("   " + type + ":");
            println(type + ":");
        } else {
            return;
        }

        while (e.hasMoreElements())
        {
            Object next = e.nextElement();

            println("    " + next);
            getLogger().fine("      " + next);

            // Only TestFailure elements have a thrown exception, so only they get a stack trace in
            // the log; construction error strings are printed as they are.
            if (next instanceof TestFailure) {
                TestFailure tf = (TestFailure)next;
                getLogger().fine("      Stack: " + LogUtil.getStackTrace(tf.thrownException()));
            }
        }
    }


    private static void
        usage()
    {
        println();
        println("Usage: Test [options] <class1> ...");
        println("  Options:");
        println("  --verbose: Verbose logging and output");
        println("  --debug:   Debug logging");
        println("  --stop:    Stop on first error");
        println("Runs all classes passed as TestCase.");
        println();
    }

    private static void
        print(String s)
    {
        System.out.print(s);
    }

    private static void
        println(String s)
    {
        System.out.println(s);
    }

    private static void
        println()
    {
        println("");
    }

    /**
     * Get reporter for default case
     */
    private TestListener
        getMinimalReporter()
    {
        return new MinimalReporter(this);
    }

    /**
     * Get reporter for --verbose or --debug
     */
    private TestListener
        getVerboseReporter()
    {
        return new VerboseReporter(this);
    }

    /**
     * @return Logger to be used for JTest
     */
    protected Logger
        getLogger()
    {
        // The logger is looked up by a fixed name on each call. VerboseReporter uses the same
        // name, so its messages go to the same handlers.
        return java.util.logging.Logger.getLogger("ingenico.de.jtest");
    }

    /**
     * The path is relative to the working directory; being static, it is shared by every runner
     * instance.
     */
    private static String 
        filename_log =      "jtest.log";
    private static String 
        filename_xml =      "jtest.xml.log";
    /**
     * Set only in the constructor and in doMain's argument loop.
     */
    private boolean 
        debug_;
    private boolean 
        verbose_;
    private boolean
        stop_;
};
