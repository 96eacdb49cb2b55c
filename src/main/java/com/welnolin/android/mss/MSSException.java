/*
 * Checked exception for the security module, with or without a message.
 */
package com.welnolin.android.mss;

public class MSSException extends Exception{

	private static final long serialVersionUID = 4023707515731192089L;
		
	
		public MSSException(){
			super();
		}
		
		public MSSException(String m){
			super(m);
		}

}
