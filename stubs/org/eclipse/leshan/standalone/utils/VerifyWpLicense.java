package org.eclipse.leshan.standalone.utils;

/**
 * Stand-in for the vendor marketplace's offline activation check (licence key + auth code), which cannot be had
 * here. It always refuses.
 */
public class VerifyWpLicense {

	public VerifyWpLicense(String licenseKey, String authCode) {
	}

	public boolean verify() {
		return false;
	}
}
