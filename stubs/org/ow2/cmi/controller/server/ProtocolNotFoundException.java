package org.ow2.cmi.controller.server;

/**
 * Stand-in, written from this project's callers: an unknown protocol.
 */
public class ProtocolNotFoundException extends Exception {
}
