/*
 * Tests StackTraceTool and InvalidValueException. The tests check main's printed lines and the
 * parsing of printed traces, including lines it must drop. They also check that an exception can
 * take over another stack and place.
 */
package com.alnolix.de.jbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job N4: StackTraceTool builds stack frames from text. */
public class StackTraceToolTest {

    @Test
    public void mainPrintsTheFramesItBuilds() {
        // System.out is swapped to capture main's output and restored in finally, so a failing
        // main does not leave it redirected.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            StackTraceTool.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // Split on the platform separator because the output comes from println; lines[1] is not
        // checked.
        String[] lines = out.toString().split(System.getProperty("line.separator"));
        assertEquals("ClassName.methodName(FileName.java:42)", lines[0]);
        assertEquals("5", lines[2]);
        assertTrue(lines[3], lines[3].endsWith("LongY:60000)"));
    }

    @Test
    public void printedTraceParsesBackIntoItsFrames() {
        Exception thrown = new IllegalStateException("x");
        // The input mixes \n and \r\n endings and has four frames.
        StackTraceElement[] parsed = StackTraceTool.parseStackTraceString(
                "java.lang.IllegalStateException: x\n"
                + "\tat a.b.C.run(C.java:12)\r\n"
                + "\tat a.b.C.nat(Native Method)\n"
                + "\tat nodot(X.java:3)\n"
                + "\tat a.b.C.bad(C.java:x)\n", null);
        // Only two frames survive: one whose method name has no dot and one with a non-numeric
        // line number are dropped.
        assertEquals(2, parsed.length);
        assertEquals("a.b.C.run(C.java:12)", parsed[0].toString());
        assertEquals("a.b.C.nat(NativeCode:1)", parsed[1].toString());

        // A trace printed by LogUtil must parse back to the same top frame as the live exception.
        StackTraceElement[] own = StackTraceTool.parseStackTraceString(
                com.alnolix.de.jlog.LogUtil.getStackTrace(thrown), null);
        assertEquals(thrown.getStackTrace()[0].toString(), own[0].toString());
    }

    @Test
    public void exceptionTakesOverAnotherPlaceAndStack() {
        InvalidValueException e = new InvalidValueException("speed", "fast");
        StackTraceElement inner = StackTraceTool.newStackTraceElement("a.Dev", "Dev.java", 7, "open", true);
        int outer = e.getStackTrace().length;
        e.overwriteMethodInfo(new MethodInfo("Dev.java", 7, "open"), new StackTraceElement[] {inner}, null);
        // The stack grows by one: the given frame is put on top of the frames the exception
        // already had.
        assertEquals(outer + 1, e.getStackTrace().length);
        assertEquals(inner, e.getStackTrace()[0]);
        // The message names the field, its value, the method and the file and line it was given.
        assertTrue(e.toString(), e.toString().endsWith(": Invalid value: `speed' = `fast' [thrown in `open()' at Dev.java, line 7]"));
    }
}
