/*
 * Answers whether a solution app with the given name is stored.
 */
package com.telvolia.mdm.dbmger.intf;

public interface ISolutionAppBean {

	public boolean isExistSolutionAppByAppname(String appname);
}
