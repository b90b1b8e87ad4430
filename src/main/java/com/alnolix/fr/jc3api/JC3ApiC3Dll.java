/*
 * JNA binding to a native library: both entry points take a request structure holding a 1024-byte
 * command buffer and a response structure holding a 1024-byte reply buffer, which JNA passes by
 * reference. During a call, native code can call back into Java through the callback interfaces,
 * which serve security, key, string, display and print requests.
 */
package com.alnolix.fr.jc3api;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

public interface JC3ApiC3Dll extends Library 
{
	// donnees de la demande
	public static class TPVMESSIN_EXTENDED extends Structure
	{   
		/**
		 * JNA lays this array inline as 1024 bytes of the native structure, so its length fixes
		 * the structure size.
		 */
		public byte[] c3cmde = new byte[1024];
	}
	// donnees de la reponse
	public static class TPVMESSOUT_EXTENDED extends Structure
	{   
		public byte[] c3rspn = new byte[1024];
	}
    
	public static interface GetSecurity extends Callback
	{
		public int callback();
	}
	
	public static interface GetKey extends Callback
	{
		public short callback();
	}
	
	public static interface GetString extends Callback
	{
		public int callback(Pointer string, int max, String message);
	}
	
	public static interface Display extends Callback
	{
		public void callback(String display, int editable, short lines);
	}
	
	public static interface PrintTicket extends Callback
	{
		public void callback(String print);
	}
	
	public static interface GetSalesConfirmation extends Callback
	{
		public int callback();
	}
	
	void c3dll(TPVMESSIN_EXTENDED pIn, TPVMESSOUT_EXTENDED pOut, GetSecurity c3getsecu, GetKey c3getk, GetString c3getstr, Display c3display, PrintTicket c3print);
	/**
	 * Adds a sales-confirmation callback and a trailing string, which JNA passes as a
	 * NUL-terminated C string.
	 */
	void c3dll_v2(TPVMESSIN_EXTENDED pIn, TPVMESSOUT_EXTENDED pOut, GetSecurity c3getsecu, GetKey c3getk, GetString c3getstr, Display c3display, PrintTicket c3print, GetSalesConfirmation c3getsalesconfirmation, String pref);

}
