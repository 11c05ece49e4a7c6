package org.ow2.cmi.reference;

/**
 * Stand-in, written from this project's callers: the manager holds no such server reference.
 */
public class ServerNotFoundException extends Exception {

    public ServerNotFoundException(final String message) {
        super(message);
    }

}
