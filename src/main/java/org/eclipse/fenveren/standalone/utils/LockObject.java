package org.eclipse.fenveren.standalone.utils;

/**
 * Monitor shared by the handlers of device reports, so that a status row is read and then updated or inserted
 * by one report at a time.
 */
public class LockObject {
}
