package com.welnolin.android.mss;

import java.util.Map;

/**
 * Apart from the singleton, everything is native. The native library must be loaded before any
 * call, or the JVM throws UnsatisfiedLinkError.
 */
public class MSSecurity 
{
	/** Current unique instance of the security module inside this SDK*/
	private static MSSecurity INSTANCE;
	
	/**
	 * Built eagerly when the class loads, so getInstance never returns null and needs no locking.
	 */
	static
	{
		INSTANCE = new MSSecurity();
	}
	
	
	/**
	 * Constructor 
	 */
	private MSSecurity()
	{
	}
	
	/**
	 * Always returns the same instance, and the private constructor prevents any other from being
	 * created.
	 */
	public static MSSecurity getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * @return true if the activation succeeded
	 */
	public native boolean activate();
	
	/**
	 * Retreive MSS_features as a set of KeyValuePairs
	 * 
	 * @return Map containing all information extracted from the license information
	 */
	public native Map<String,String> getLicenseFeatures();
	
	
	/**
	 * Retrieve all licensing information of the MSS
	 * 
	 * @return String containing the license information
	 */
	public native String getLicenseInformation(); 

	/**
	 * Build information of the MSS
	 * 
	 * @return String with build information
	 */
	public native String getMSSBuildInformation();


	/**
	 * Increment the usage counter
	 */
	public native void incrementUsageCounter();

	/**
	 * @return true if the module is activated
	 */
	public native boolean isActivated();

	/**
	 * Security library requires callback to perform specific device-related actions.
	 * 
	 * @param methods the callbacks to register
	 */
	public native void register(MSSInterface methods);

	/**
	 * Set a new activation token
	 * 
	 * @param token the activation token
	 */
	public native void setActivationToken(String token);

}
