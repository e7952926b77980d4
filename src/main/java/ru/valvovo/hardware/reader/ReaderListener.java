/*
 * Callbacks a reader handler uses to report connection changes, battery level, card swipes, chip
 * insertion, PIN entry and pin pad presses, waiting for a card and its cancellation,
 * initialization start and end, and errors. Two callbacks return values to the reader:
 * onSelectApplication returns an int for the offered application list, and onProcessOnline returns
 * a string reply to the TLV string passed in. onEMVFinished ends an EMV transaction with a
 * transactionResult and a card number.
 */
package ru.valvovo.hardware.reader;

import java.util.List;

/**
 * Слушатель событий считывателя карт
 */
public interface ReaderListener {

    /**
     * Состояние подключения к устройству
     */
    void onConnectionChanged(boolean connected);

    void onCardSwiped(String PAN);

    /**
     * Клавиши PinPad
     */
    enum PinPadKeyCode {
        /**
         * KEY_NUM carries no digit, so onPinPadPressed reports a number key without its value.
         */
        KEY_NUM,
        KEY_CANCEL,
        KEY_OK
    }

    void onEMVInserted();

    int onSelectApplication(List<String> appList);

    String onProcessOnline(String TLV);

    /**
     * Результат транзакции
     */
    enum transactionResult {
        /**
         * Each constant has a numeric code read through getValue. EMV_NOT_ALLOWED is the only
         * negative one, and the rest fall in 1, 20, 30 to 43 and 2001 to 2012.
         */
        EMV_NOT_ALLOWED(-1),
        ERROR (20),
        APPROVED (1),
        TERMINATED (30),
        DECLINED (31),
        CONDITION_NOT_SATISFIED (32),
        CANCEL (33),
        CAPK_FAIL (34),
        NOT_ICC (35),
        MISSING_MANDATORY_DATA (36),
        INVALID_ICC_DATA (37),
        NO_EMV_APPS (38),
        CARD_BLOCKED (39),
        APPLICATION_BLOCKED (40),
        DEVICE_ERROR (41),
        CARD_NOT_SUPPORTED (42),
        SELECT_APP_FAIL (43),
        CMD_NOT_AVAILABLE (2001),
        TIMEOUT (2002),
        DEVICE_RESET (2003),
        DEVICE_BUSY (2004),
        INPUT_OUT_OF_RANGE (2005),
        INPUT_INVALID_FORMAT (2006),
        INPUT_ZERO_VALUES (2007),
        INPUT_INVALID (2008),
        CASHBACK_NOT_SUPPORTED (2009),
        CRC_ERROR (2010),
        COMM_ERROR (2011),
        ZERO_TRAN_EMV (2012);

        private int mValue;

        private transactionResult(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    void onEMVFinished(transactionResult result, String trueCardNumber);

    public void onBatteryStatus(int value);

    void onError();

    void onPinEntered(String PIN);

    void onPinPadPressed(PinPadKeyCode key);

    void onWaitingForCard();

    void onWaitingForCardCanceled();

    void StartInit();

    void StopInit(boolean success);
}
