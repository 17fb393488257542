/*
 * Holds string constants for servlet code: short install or deploy mode tags and slash-separated
 * three-part target paths for device operations. Every public constant is static and final, so
 * callers read them through the class name and never need an instance.
 */
package org.eclipse.fenveren.standalone.servlet.constant;

public class StatusType {
	/**
	 * These short mode tags tell single installs from batch installs, whitelist batches and file
	 * deploys; callers compare against these exact strings.
	 */
	public static final String APP_INSTALL_SINGLE = "sg";
	public static final String APP_INSTALL_BATCH = "bt";
	public static final String APP_WHITELIST_BATCH = "wlbt";
	public static final String FILE_DEPLOY_SINGLE = "fdsg";
	public static final String FILE_DEPLOY_BATCH = "fdbt";
	
	final int UPDATE_STAUTS_IDLE = 0;
	final int UPDATE_STAUTS_FAIL = 1;
	final int UPDATE_STAUTS_SUCESS = 2;
	
	/**
	 * Paths are grouped by their first segment, and within each group only the last segment
	 * varies.
	 */
	public static final String APP_INSTALL_TARGET = "/40004/0/27308";
	public static final String APP_ADD_WL_TARGET = "/40004/0/27311";
	public static final String APP_REMOVE_WL_TARGET = "/40004/0/27312";
	public static final String APP_SETKIOSK_TARGET = "/40004/0/27314"; 
	public static final String APP_CANCELKIOSK_TARGET = "/40004/0/27315"; 

	public static final String APP_UNINSTALL_TARGET = "/40004/0/27305";
	public static final String APP_START_TARGET = "/40004/0/27306";
	public static final String APP_STOP_TARGET = "/40004/0/27309"; 
	public static final String APP_ENABLE_TARGET = "/40004/0/27302";
	public static final String APP_DISABLE_TARGET = "/40004/0/27303";
	public static final String BSP_UPDATE_TARGET = "/5/1/2";
	public static final String INSTALL_WD_TARGET = "/40004/0/27313"; 
	public static final String KIOSK_WD_TARGET =  "/40003/0/27204"; 
	public static final String BOOTANIMATION_WD_TARGET =  "/40003/0/27205"; 
	public static final String FILE_DEPLOY_TARGET = "/40003/0/27206";
	public static final String EXTEND_GET_TARGET = "/40007/0/27600";
	public static final String EXTEND_PUT_TARGET = "/40007/0/27601";


}
