/*
 * Checks the installed licence file and, when it is valid, hands its consumer amount to
 * ClientRegistryAdvImpl as the agent limit. setParam must run first, because verify reads the
 * alias, store password, subject and keystore path it loads. verify then builds the TrueLicense
 * parameters, installs the file, verifies it and reports success as true. Every failure, from a
 * missing file to a rejected licence, is logged and returned as false.
 */
package org.eclipse.leshan.standalone.truelicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;
import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies license/androidlink.lic (under the working directory) with TrueLicense against the public keystore,
 * alias, store password and subject named in a properties file. On success the licence's consumer amount
 * becomes the agent limit.
 */
public class VerifyLicense {

	private static final Logger LOG = LoggerFactory.getLogger(VerifyLicense.class);

	/**
	 * Fixed from the working directory when the object is created, for example
	 * "/opt/mdm/license/androidlink.lic" when user.dir is "/opt/mdm".
	 */
	private final String licPath = System.getProperty("user.dir") + "/license/androidlink.lic";
	private String pubAlias;
	private String storePwd;
	private String subject;
	private String pubPath;

	/**
	 * If the file cannot be read, the error is only logged and all four fields become null, since
	 * getProperty on an empty Properties returns null.
	 */
	public void setParam(String propertiesFile) {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(propertiesFile)) {
			prop.load(in);
		} catch (IOException e) {
			LOG.error("Cannot read " + propertiesFile, e);
		}
		pubAlias = prop.getProperty("PUBLICALIAS");
		storePwd = prop.getProperty("STOREPWD");
		subject = prop.getProperty("SUBJECT");
		pubPath = prop.getProperty("PUBLICSTORE");
	}

	public boolean verify() {
		try {
			// the keystore is a classpath resource
			KeyStoreParam keyStoreParam = new DefaultKeyStoreParam(VerifyLicense.class, pubPath, pubAlias, storePwd, null);
			// The store password is used again as the cipher password.
			CipherParam cipherParam = new DefaultCipherParam(storePwd);
			LicenseParam licenseParam = new DefaultLicenseParam(subject,
					Preferences.userNodeForPackage(VerifyLicense.class), keyStoreParam, cipherParam);
			LicenseManager licenseManager = new LicenseManager(licenseParam);
			licenseManager.install(new File(licPath));
			LicenseContent content = licenseManager.verify();
			// Reached only after verify succeeds, so a failed check leaves the limit as it was.
			ClientRegistryAdvImpl.setMaxAgent(content.getConsumerAmount());
			return true;
		} catch (Exception e) {
			LOG.warn("License verification failed: " + e);
			return false;
		}
	}
}
