/*
 * Checks whether a SolutionApp with the given appname exists by counting matches and testing for
 * more than zero.
 */
package com.telvolia.mdm.dbmger.bean;

import com.telvolia.mdm.dbmger.intf.ISolutionAppBean;

public class SolutionAppBean implements ISolutionAppBean {

	/**
	 * false also when the lookup fails.
	 */
	@Override
	public boolean isExistSolutionAppByAppname(String appname) {
		return EntityManagerUtil.count("SELECT COUNT(a) FROM SolutionApp a WHERE a.appname = ?1", appname) > 0;
	}
}
