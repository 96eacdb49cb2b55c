package com.welnolin.android.mss;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Interface between the application and the Security library. This must be implemented by the integrator.
 * 
 * @see MSSecurity.setActivationToken
 */
public interface MSSInterface
{
	/**
	 * Storage method for the Java service
	 * 
	 * @param key The name to use for storage
	 * @param value The value associated with the name
	 * 
	 */
	public void storeValue(String key, String value);

	/**
	 * Unstorage method for the Java service
	 * 
	 * @param key The name to use for storage
	 * 
	 */
	public String retrieveValue(String key);
	
	/**
	 * Returns the base licence file
	 * 
	 * @return The base licence file
	 */
	public String getBaseLicenceFile();
	
	
	/**
	 * Returns the ID of the application
	 * 
	 * @return The application ID
	 */
	public String getApplicationID();
	
	
	/**
	 * This method takes the input string and sends it to the license server
	 * 
	 * @param parameters the string to be sent
	 * @return the answer of the license server
	 */
	String sendToLicenseServer(String parameters) throws KeyManagementException, NoSuchAlgorithmException;
	
	/**
	 * Part of the callback set handed to MSSecurity.register. Every method here must be
	 * implemented, including the ones without documentation.
	 */
	String getCertificateHash();
	
	/**
	 * Retreive unique ID of the currently running application instance
	 */
	String getInstallationUID();
	
	
	/**
	 * Returns the ID of the device hardware
	 */	
	String getPhoneUID();

	
	/**
	 * 
	 * @return The build information
	 */
	String getBuildInformation();
	
	/**
	 * Returns the model of the mobile phone.
	 */
	String getPhoneModel();	
	
	/**
	 * Returns the version of the mobile operating system.
	 */
	String getPhoneOSVersion();
	
	
	/**
	 * Returns information about the processor of the mobile phone.
	 */
	String getPhoneProcessorInfos();
	
	
	/**
	 * Log function to get log calls from the native library
	 * 
	 * @param tag The tag of the caller
	 * @param message The message to log
	 */
	void log(String tag, String message);
	
	/**
	 * Returned as a HashMap, so entry order is unspecified.
	 */
	HashMap<String,String> getExtraInformations();
	
	/**
	 * @return The name of the SDK against with the application is linked against
	 **/
	String getSDKname();
	
	/**
	 * @return The version of the SDK against with the application is linked against
	 **/
	String getSDKversion();

}
