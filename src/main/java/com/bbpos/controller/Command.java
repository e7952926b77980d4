package com.bbpos.controller;

/**
 * A command for the device: a code and an optional payload.
 */
final class Command {
    private final byte code;
    private final byte[] payload;

    /**
     * @param payload the payload, or null for none
     */
    Command(byte code, byte[] payload) {
        this.code = code;
        this.payload = payload;
    }

    byte getCode() {
        return this.code;
    }

    /**
     * @return the payload, possibly null
     */
    byte[] getPayload() {
        return this.payload;
    }
}
