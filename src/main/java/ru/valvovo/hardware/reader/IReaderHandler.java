/*
 * Declares what a card-reader driver offers: start, stop, pause and resume, capability checks,
 * card, PIN and signature prompts, and EMV transactions, with events sent to the listener given to
 * SetListener.
 */
package ru.valvovo.hardware.reader;

/**
 * Представляет интерфейс считывателя карт
 */
public interface IReaderHandler {

    class Consts {
        /**
         * Shared constant of two decimal digits.
         */
        public static final int DEF_DECIMALS_COUNT = 2;
    }

    void Stop();

    void Start();

    void pause();

    void resume();

    boolean isConnected();

    boolean isWireless();

    boolean canDetectChip();

    boolean isPinInputSupported();

    void requestInsertCard();

    void requestPin();

    void cancelRequestPin();

    boolean requestSignForSwipe();

    boolean requestSignForEMV();

    void setAcceptEMV(boolean acceptEMV);

    void SetListener(ReaderListener listener);

    void StartEMVTransaction(double amount, String currency, int decimals);

    boolean EMVSupported();
}
