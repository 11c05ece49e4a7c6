package org.ow2.cmi.reference;

/**
 * Stand-in, written from this project's callers: the reference of one server for one protocol.
 */
public record ServerId(String serverName, String protocol) {
}
