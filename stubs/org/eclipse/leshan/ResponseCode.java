/*
 * Shadows org.eclipse.leshan.ResponseCode of leshan-core 0.1.10: the same constants in the same order, plus
 * SERVER_ERROR at the end, which the Leshan this code was written against has and FenverenServer compares with.
 * Compiled ahead of the jar, so this type is the one loaded.
 */
package org.eclipse.leshan;

public enum ResponseCode {
    CREATED, DELETED, CHANGED, CONTENT, UNAUTHORIZED, BAD_REQUEST, METHOD_NOT_ALLOWED, FORBIDDEN, NOT_FOUND,
    SERVER_ERROR
}
