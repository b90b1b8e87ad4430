/*
 * Builds StackTraceElement objects from arbitrary strings without a public constructor: one real
 * frame is serialized once, each request copies those bytes, overwrites the line number in place,
 * splices in new length-prefixed class, file and method names, and deserializes the result. The
 * static initializer must succeed first, because TEMPLATE, its bytes and the line-number offset
 * are shared by every later call. parseStackTraceString turns printed "at ..." lines into frames
 * through newStackTraceElement. appendStack joins two frame arrays and rejects the whole result
 * when any frame lacks a field.
 */
package com.alnolix.de.jbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Allows StackTraceElements to be constructed from plain strings by patching
 * the serialized bytes of a template StackTraceElement and deserializing them.
 * 
 * Also parses a printed stack trace into StackTraceElements and joins two
 * stacks.
 * 
 */
public class StackTraceTool {
	/**
	 * Real frame from StackTraceElementTemplate.methodTemplate; its class, file and method names
	 * are the byte patterns that replace searches for.
	 */
	final static private StackTraceElement TEMPLATE;

	/**
	 * Index of the low two bytes of the serialized line number, valid only for the unmodified
	 * TEMPLATE_BYTES layout.
	 */
	final static private int LINE_NUMBER_OFFSET;

	/**
	 * Serialized form of TEMPLATE, only read after initialization; each newStackTraceElement call
	 * works on its own copy.
	 */
	final static private byte[] TEMPLATE_BYTES;

	static {
		// Any failure here becomes ExceptionInInitializerError, including a template that does not
		// come back equal after the serialize/deserialize round trip, so the class then cannot be
		// used at all.
		try {
			// Construction of a StackTraceElement as template
			TEMPLATE = StackTraceElementTemplate.methodTemplate();
			// Store that in byte array:
			{
				final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				final ObjectOutputStream oOOS = new ObjectOutputStream(bOut);
				oOOS.writeObject(TEMPLATE);
				oOOS.close();
				TEMPLATE_BYTES = bOut.toByteArray();
			}
			// Check for self-consistency:
			{
				final ObjectInputStream oIOS = new ObjectInputStream(new ByteArrayInputStream(
						TEMPLATE_BYTES));
				final Object o = oIOS.readObject();

				if (!TEMPLATE.equals(o)) {
					throw new IllegalStateException("Unable to verify template");
				}
			}
			// Offset of the line number within the serialized template:
			LINE_NUMBER_OFFSET = findLineNumberOffset();
		} catch (final Throwable e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private StackTraceTool() {
	}

	static public StackTraceElement newStackTraceElement(final String className,
			final String fileName, final int lineNumber, final String method, final boolean verify) {
		byte[] bytes = new byte[TEMPLATE_BYTES.length];

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = TEMPLATE_BYTES[i];
		}
		replaceLineNumber(bytes, lineNumber);
		bytes = replace(bytes, TEMPLATE.getClassName(), className);
		bytes = replace(bytes, TEMPLATE.getFileName(), fileName);
		bytes = replace(bytes, TEMPLATE.getMethodName(), method);

		StackTraceElement el = null;
		// If the patched bytes do not deserialize, the error is printed and null is returned, so
		// callers can receive a null frame.
		try {
			ObjectInputStream oIs = new ObjectInputStream(new ByteArrayInputStream(bytes));
			el = (StackTraceElement) oIs.readObject();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return el;
	}

	/** 
	 * Parses a printed stack trace into StackTraceElements. Lines not
	 * starting with "at " and frames that cannot be parsed are skipped.
	 * 
	 * @return the parsed frames, or null if there are none
	 */
	static public StackTraceElement[] parseStackTraceString(final String stackTrace, Logger l) {
		if (stackTrace == null) {
			return null;
		} else {	
			final Vector res = new Vector(); 

			// Example: a line "\tat com.x.Bar.baz(Bar.java:12)" is trimmed and loses its "at ",
			// leaving "com.x.Bar.baz(Bar.java:12)".
			final String[] frames = stackTrace.split("\n");
			for (int i = 0; i < frames.length; i++) {
				String st = frames[i].trim();
				if (!(st.startsWith("at "))) {
					if( l != null ) {
						l.finer("Skipping non-trace line `"+st+"'");
					}
				} else {
					// trim leading "at ":
					st = st.replaceFirst("^at ", "");
					String packageClassName = "";
					String className = "";
					String methodName = "";
					String fileName = "";
					int lineNumber = 0;
					
					// Give frames without a source position a dummy one:
					st = st.replaceFirst("Native Method", "NativeCode:1");
					st = st.replaceFirst("Unknown Source", "UnknownSource:1");
					
					// Splitting on "(", ":" and ")" drops the trailing empty piece, giving
					// ["com.x.Bar.baz", "Bar.java", "12"]; any other piece count skips the line.
					final String[] parts = st.split("[(:)]");
					if(parts.length != 3) {
						if( l != null ) {
							l.finer("Tokenizing failed of `"+st+"'");
						}
					} else {
						packageClassName = parts[0];

						// Split into class and method name:
						{
							int ld = packageClassName.lastIndexOf(".");
							// A last dot at index 0 or 1, or at the very end, leaves className or
							// methodName empty, which the check below rejects; "com.x.Bar.baz"
							// splits into "com.x.Bar" and "baz".
							if (ld <= 1) {
								if( l != null ) l.finer("c/m `"+packageClassName+"': ld = "+ld);
							} else if (ld >= (packageClassName.length() - 1)) {
								if( l != null ) l.finer("c/m `"+packageClassName+"': ld = "+ld);
							} else {
								try {
									className = packageClassName.substring(0, ld);
									methodName = packageClassName.substring(ld
											+ ".".length(), packageClassName.length());
								} catch( IndexOutOfBoundsException e ) {
									if( l != null ) l.finer("c/m `"+packageClassName+"': "+e);
									// continue, hope for "useful" default values above
								}
							}
						}
						
						fileName = parts[1];
						
						try {
							// A non-numeric line leaves lineNumber at 0, which also fails the
							// check below.
							lineNumber = Integer.parseInt(parts[2]);
						} catch (NumberFormatException e) {
							if( l != null ) l.finer("LineNo `"+parts[2]+"': "+e);
						}
						if( l != null ) {
							l.finest("Got frame["+i+"]: "
									+"cn = `"+className+"'" 
									+", mn = `"+methodName+"'"
									+", fn = `"+fileName+"'"
									+":"+lineNumber);
						}
						// Only frames with a positive line and non-empty names are built; a null
						// returned by newStackTraceElement is still added.
						if (lineNumber > 0 && className.length()>0 && methodName.length()>0 && fileName.length()>0) {
							res.add(newStackTraceElement(className, fileName, lineNumber, methodName, true));
						} else {
							if( l!= null ) l.finer("non verified after successful parsing of `"+st+"'");
						}
					}
				}
			}
			StackTraceElement[] r = null;
			if (res.size() > 0) {
				// With one frame the passed one-element array is filled and returned; with more,
				// toArray allocates a correctly sized one.
				r = (StackTraceElement[]) res.toArray(new StackTraceElement[1]);
			}
			return r;
		}
	}

	/**
	 * Writes only the low 16 bits, big-endian (60000 gives 0xEA 0x60); the two high bytes keep the
	 * template's values.
	 */
	static private void replaceLineNumber(final byte[] bytes, final int lineNumber) {
		bytes[LINE_NUMBER_OFFSET] = (byte) ((lineNumber >> 8) & 0xFF);
		bytes[LINE_NUMBER_OFFSET + 1] = (byte) ((lineNumber) & 0xFF);
	}

	/**
	 * Replaces the first occurrence of the length-prefixed encoding of what with that of with;
	 * since the 2-byte prefix is swapped along with the text, the serialized string stays
	 * well-formed at any new length, e.g. "X" (3 bytes) replaced by "Yz" (4 bytes) grows the array
	 * by one. A missing pattern throws IllegalStateException.
	 */
	static private byte[] replace(final byte[] old, final String what, final String with) {
		final int index = startOf(old, getUTF(what));

		if (index < 0) {
			dumpBytes(old);
			throw new IllegalStateException(what + " not found in " + new String(old));
		}
		if ((index + sizeOf(what)) > old.length) {
			dumpBytes(old);
			throw new IllegalStateException(index + " not found correctly.");
		}
		int newIndex = 0;
		final byte[] newOne = new byte[old.length - sizeOf(what) + sizeOf(with)];

		for (int i = 0; i < index; i++) {
			newOne[newIndex] = old[i];
			newIndex++;
		}
		for (int i = 0; i < sizeOf(with); i++) {
			newOne[newIndex] = getUTF(with)[i];
			newIndex++;
		}
		for (int i = index + sizeOf(what); i < old.length; i++) {
			newOne[newIndex] = old[i];
			newIndex++;
		}
		return newOne;
	}

	static private void dumpBytes(final byte[] old) {
	}

	/**
	 * Returns the start index of the first match found, or -1; the needle here is always at least
	 * the two length-prefix bytes.
	 */
	static private int startOf(final byte[] haystack, final byte[] needle) {
		int lookFor = 0;
		for (int i = 0; i < haystack.length; i++) {
			if (haystack[i] != needle[lookFor]) {
				lookFor = 0;
			} else {
				lookFor++;
				if (lookFor >= needle.length) {
					return i - needle.length + 1;
				}
			}
		}
		return -1;
	}

	/**
	 * Encoded size including the 2-byte length prefix, e.g. 3 for "X".
	 */
	static private int sizeOf(final String name) {
		return getUTF(name).length;
	}

	/**
	 * writeUTF emits a 2-byte big-endian length plus modified UTF-8, the form object serialization
	 * uses for strings, which is why these patterns occur in TEMPLATE_BYTES; strings over 65535
	 * encoded bytes raise an IOException, rethrown unchecked.
	 */
	static private byte[] getUTF(final String s) {
		try {
			final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			final DataOutputStream dOut = new DataOutputStream(bOut);
			dOut.writeUTF(s);
			dOut.close();
			return bOut.toByteArray();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The serialized form differs between Java versions, so the template's line number is looked
	 * up as a 4-byte big-endian int; the offset is that of its low 2 bytes.
	 */
	static private int findLineNumberOffset() {
		// Example: a template line of 300 is searched as 00 00 01 2C, and the +2 makes the offset
		// point at the 01.
		final int line = TEMPLATE.getLineNumber();
		return startOf(TEMPLATE_BYTES, new byte[] { (byte) (line >> 24), (byte) (line >> 16),
				(byte) (line >> 8), (byte) line }) + 2;
	}

	static public void main(final String[] args) {
		dumpBytes(TEMPLATE_BYTES);
		System.out.println(newStackTraceElement("ClassName", "FileName.java", 42,
				"methodName", true));
		System.out.println(newStackTraceElement("X", "Y", 0, "Z", true));
		System.out.println("5");
		System.out
				.println(newStackTraceElement(
						"ReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyLong"
								+ "X",
						"ReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyLong"
								+ "Y",
						60000,
						"ReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyLong"
								+ "Z", true));
	}

	static private final class StackTraceElementTemplate {
		/**
		 * Returns the frame of this very method, so TEMPLATE's names and line are fixed by where
		 * this code sits.
		 */
		static private StackTraceElement methodTemplate() {
			return new Throwable().getStackTrace()[0];
		}
	}

	static public StackTraceElement[] appendStack(StackTraceElement[] innerStack, StackTraceElement[] outerStack,
			Logger logger) {
		StackTraceElement[] newStack = new StackTraceElement[innerStack.length + outerStack.length];
		System.arraycopy(innerStack, 0, newStack, 0, innerStack.length);
		System.arraycopy(outerStack, 0, newStack, innerStack.length, outerStack.length);
		String msg = null;
		for( int i = 0; i < newStack.length && msg == null; i++){
			if (newStack[i] == null) {
				msg = "new[" + i + "] == null";
			} else if (newStack[i].getClassName() == null) {
				msg = "new[" + i + "].getClassName() == null";
			} else if (newStack[i].getFileName() == null) {
				msg = "new[" + i + "].getFileName() == null";
			} else if (newStack[i].getLineNumber() == 0) {
				msg = "new[" + i + "].getLineNumber() == 0";
			} else if (newStack[i].getMethodName() == null) {
				msg = "new[" + i + "].getMethodName() == null";
			} else {
				// OK, no msg, end for loop
			}
			if (logger != null && msg != null) {
				logger.finer("Error[" + i + "]: " + msg);
			}
		}
		if( msg == null ) {
			return newStack;
		} else {
			return null;
		}
	}
}
