package org.ow2.cmi.controller.server;

/**
 * Stand-in, written from this project's callers: the local server has no reference for a protocol.
 */
public class ProtocolNotFoundException extends Exception {

    public ProtocolNotFoundException(final String message) {
        super(message);
    }

}
