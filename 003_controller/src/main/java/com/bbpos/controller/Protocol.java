package com.bbpos.controller;

/**
 * Constants of the device protocol.
 */
final class Protocol {
    /** First byte of most command payloads. */
    static final byte headerByte = 0x01;
}
