/*
 * Three event message kinds, as plain enum constants with no data.
 */
package org.eclipse.fenveren.standalone.servlet.constant;

public enum EventMsgType {
    REGISTRATION, DEREGISTRATION, AUTPREPORT
}
