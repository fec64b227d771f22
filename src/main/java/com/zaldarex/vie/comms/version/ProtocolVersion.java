package com.zaldarex.vie.comms.version;

/**
 * The version of the protocol spoken to the server, sent in the X-ProtocolVersion header.
 */
public final class ProtocolVersion {

    public static final ProtocolVersion CURRENT_VERSION = new ProtocolVersion("1");

    private final String version;

    private ProtocolVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
