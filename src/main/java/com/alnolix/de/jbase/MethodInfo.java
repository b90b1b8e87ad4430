package com.alnolix.de.jbase;

/**
 * File, line and method name of a call stack frame.
 * 
 */
public class MethodInfo
{
    private String file_;
	private int line_;

	private String methodName_;

	/**
	 * Constructor.
	 * 
	 * @param file The name of the file.
	 * @param lineNumber The line number.
	 * @param methodName The name of the method.
	 */
	public MethodInfo(String file, int lineNumber, String methodName)
	{
		file_ = file;
		line_ = lineNumber;
		methodName_ = methodName;
	}

	/**
	 * Takes the top frame of th's stack. With an empty stack the fields stay "" and 0.
	 */
	public MethodInfo(Throwable th)
	{
		file_ = "";
		line_ = 0;
		methodName_ = "";
		StackTraceElement[] stack = th.getStackTrace();
		if (stack.length > 0)
		{
			// The file and method name of a frame can be null, and toString handles null for both.
			file_ = stack[0].getFileName();
			line_ = stack[0].getLineNumber();
			methodName_ = stack[0].getMethodName();
		}
	}

	public String getFile()
	{
		return file_;
	}

	public int getLine()
	{
		return line_;
	}

	public String getMethodName()
	{
		return methodName_;
	}

	/**
	 * Gives, for example, "A.java:7 `run()'", or "unknown.java:0" when nothing is known.
	 */
	public String toString()
	{
		String str = "";
		if (file_ != null && file_.length() > 0)
			str += file_;
		else
			str += "unknown.java";
		str += ":" + line_;
		if (methodName_ != null && methodName_.length() > 0)
			str += " `" + methodName_ + "()" + "'";
		return str;
	}
}
