/*
 * Checks JTestRunner's exit codes and summary lines by running it as a separate Java process on
 * this test's class path. Its working folder is a new temporary directory, and the nested JUnit 3
 * classes serve as input with known results. run() starts the process, collects all its merged
 * output into the output field and returns the exit code, which each assertion checks alongside
 * the text.
 */
package com.alnolix.de.jtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * Job N4: JTestRunner's main runs the JUnit 3 classes named on its command line and ends the
 * process with its code, so it runs in a JVM of its own, in a scratch folder for its log files.
 */
public class JTestRunnerTest {

    /**
     * Two passing tests; Failing adds one failure and one pass; Erring adds one error, so all
     * three together give 5 total, 3 ok, 1 failed and 1 error.
     */
    public static class Passing extends TestCase {
        public void testOne() {
        }

        public void testTwo() {
        }
    }

    public static class Failing extends TestCase {
        public void testFails() {
            fail("meant to fail");
        }

        public void testPasses() {
        }
    }

    public static class Erring extends TestCase {
        public void testThrows() {
            throw new IllegalStateException("meant to throw");
        }
    }

    /**
     * Output of the latest run, used as the failure message so a failed assertion shows what the
     * runner printed.
     */
    private String output;

    /**
     * The output is read to the end before waitFor, so the child never blocks on a full pipe; the
     * "\A" delimiter makes next() return the whole stream.
     */
    private int run(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                JTestRunner.class.getName()));
        command.addAll(Arrays.asList(args));
        File dir = Files.createTempDirectory("jtest").toFile();
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        try (Scanner s = new Scanner(process.getInputStream()).useDelimiter("\\A")) {
            output = s.hasNext() ? s.next() : "";
        }
        return process.waitFor();
    }

    private static String name(Class<?> c) {
        return c.getName();
    }

    @Test
    public void mainRunsTheNamedTestClassesAndExitsWithTheirCode() throws Exception {
        assertEquals(output, 0, run(name(Passing.class)));
        assertTrue(output, output.contains("Summary: OK. (2 total. 2 ok. 0 failed, 0 error)"));

        // With one failure and one error, the exit code is 2 | 4 = 6.
        assertEquals(output, 2 | 4, run(name(Passing.class), name(Failing.class), name(Erring.class)));
        assertTrue(output, output.contains("Summary: FAILED! (5 total. 3 ok. 1 failed, 1 error)"));
    }

    @Test
    public void runnerStopsOnRequestAndReportsBadArguments() throws Exception {
        // --stop ends the run after the first class that has a failure, so Erring never runs and
        // only Failing's 2 tests are counted.
        assertEquals(output, 2, run("--stop", name(Failing.class), name(Erring.class)));
        assertTrue(output, output.contains("Summary: FAILED! (2 total. 1 ok. 1 failed, 0 error)"));

        // a class that cannot be loaded fails the status but not the code
        assertEquals(output, 0, run(name(Passing.class), "no.such.Test"));
        assertTrue(output, output.contains("Status: FAILED!") && output.contains("1 construction error(s)!"));

        // Running without arguments, or with an unknown option, gives exit code 1.
        assertEquals(output, 1, run());
        assertEquals(output, 1, run("--quick", name(Passing.class)));
        assertTrue(output, output.contains("Invalid command line option: --quick"));
    }
}
