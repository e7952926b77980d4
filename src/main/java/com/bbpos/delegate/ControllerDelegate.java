package com.bbpos.delegate;

import java.util.Hashtable;

/**
 * Receives the controller's requests instead of the wire when ControllerCore runs in delegate
 * mode.
 */
public interface ControllerDelegate {
    /** Command 18; the text may be null. */
    public void sendCommand18(String text);

    /** Command 128, by name. */
    public void sendCommand128(String name);

    /** Command 36. */
    public void sendCommand36(boolean enable);

    /** Command 38. */
    public void sendCommand38();

    /** Command 40. */
    public void sendCommand40();

    /** Sends an APDU; the table holds "apdu" (String) and "apduLength" (Integer). */
    public void sendApdu(Hashtable<String, Object> params);

    /** Type-27 data as a hex string. */
    public void sendType27Data(String text);

    /** Command 44. */
    public void sendCommand44();

    /** Command 44, variant. */
    public void sendCommand44Variant();

    /** Command 8. */
    public void sendCommand8();

    /** The whole type-33 payload. */
    public void sendType33Data(String payload);

    /** Check-card request; the table holds each given argument under its own name. */
    public void checkCard(Hashtable<String, Object> params);

    /** Command 126. */
    public void sendCommand126();

    /** Command 64; the table is passed through unchanged. */
    public void sendCommand64(Hashtable params);

    /** Starts EMV processing with the given options. */
    public void startEmv(Hashtable<String, Object> params);

    /** Selects an application by zero-based index. */
    public void selectApplication(int index);

    /** Cancels the application selection. */
    public void cancelSelectApplication();

    /** Sends the entered PIN digits. */
    public void sendPinEntry(String digits);

    /** Cancels the PIN entry. */
    public void cancelPinEntry();

    /** Bypasses the PIN entry. */
    public void bypassPinEntry();

    /** Command 68. */
    public void sendCommand68(boolean enable);
}
