package org.ow2.cmi.reference;

/**
 * Stand-in, written from this project's callers: an unknown server reference.
 */
public class ServerNotFoundException extends Exception {
}
