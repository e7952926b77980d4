/*
 * Stores the chosen reader model in the app's private SharedPreferences, named after the package,
 * and builds the matching IReaderHandler for it. ReaderType pairs each model with a stored string
 * and a wireless flag, and getReaderType reads that string back, defaulting to the iMagPay swipe
 * type. The two-argument getHandler only tells iMagPay and CSwiper apart and gives EMVSwipeHandler
 * for every other type. The three-argument version also covers the Bluetooth WisePad, whose
 * handler is kept as one cached instance across calls.
 */
package ru.valvovo.hardware.reader;

import android.content.Context;

import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.bbpos.cswiper.CSwiperReaderHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

public class ReaderHandlerFactory {
    public static final String READER_TYPE_KEY = "readerType";
    /**
     * Cached WisePad handler shared by every call to the three-argument getHandler. Once created
     * it is reused and only its listener is replaced, so later reader MAC addresses are ignored.
     */
    private static WisePadReaderHandler WisePadInstance = null;

    public enum ReaderType {
        iMagPay_SWIPE(false, "MSR001"),
        BBPOS_EMVSWIPE(false, "BBPos_uEMVSwipe"),
        WisePad_BT_EMVSWIPE(true, "BBPos_WisePad"),
        BBPOS_CSWIPER(false, "BBPos_CSwiper");

        private boolean isWireless;
        private String type;

        ReaderType(boolean isWireless, String readerType) {
            this.isWireless = isWireless;
            this.type = readerType;
        }

        public String getType() {
            return type;
        }

        public boolean isWireless() {
            return isWireless;
        }

        /**
         * Case-insensitive lookup by stored string, for example "bbpos_wisepad" gives
         * WisePad_BT_EMVSWIPE. An unknown string returns null, and a null argument throws
         * NullPointerException.
         */
        public static ReaderType fromType(String type) {
            for (int i = 0; i < ReaderType.values().length; i++) {
              if (type.equalsIgnoreCase(ReaderType.values()[i].getType())) {
                return ReaderType.values()[i];
              }
            }
            return null;
        }

        /**
         * Returns the stored string rather than the constant name, so setReaderType saves
         * "BBPos_CSwiper" for BBPOS_CSWIPER and fromType can map it back.
         */
        @Override
        public String toString() {
            return getType();
        }
    }

    /**
     * Получить текущий обработчик кардридера
     *
     * @param context контекст
     * @param listener слушатель событий кардридера
     * @return объект взаимодействия с кардридером
     */
	public static IReaderHandler getHandler(Context context, ReaderListener listener) {
        // Preferences are read once per comparison. A WisePad type or an unrecognised stored
        // string (null) matches neither branch and gets an EMVSwipeHandler.
        if (getReaderType(context)== ReaderType.iMagPay_SWIPE) {
            return new iMagPayReaderHandler(context, listener);
        } else if (getReaderType(context)== ReaderType.BBPOS_CSWIPER) {
            return new CSwiperReaderHandler(context, listener);
        } else {
            return new EMVSwipeHandler(context, listener);
        }
	}

    /**
     * Получить текущий обработчик кардридера
     *
     * @param context контекст
     * @param listener слушатель событий кардридера
     * @param readerMacAddress mac кардридера
     * @return объект взаимодействия с кардридером
     */
    public static IReaderHandler getHandler(Context context, ReaderListener listener, String readerMacAddress) {
        // Switching on a null type throws NullPointerException, so an unrecognised stored string
        // fails here instead of reaching default.
        switch (getReaderType(context)) {
            case BBPOS_EMVSWIPE:
                return new EMVSwipeHandler(context, listener);
            case WisePad_BT_EMVSWIPE:
                //Нельзя много раз создавать инстанс WisePadInstance!!!
                if (WisePadInstance == null) {
                    WisePadInstance = new WisePadReaderHandler(context, readerMacAddress, listener);
                } else {
                    WisePadInstance.SetListener(listener);
                }
                return WisePadInstance;
            case iMagPay_SWIPE:
                return new iMagPayReaderHandler(context, listener);
            case BBPOS_CSWIPER:
                return new CSwiperReaderHandler(context, listener);
            default:
                return new EMVSwipeHandler(context, listener);
        }
    }

    /**
     * Задать тип текущего кардридера
     *
     * @param context контекст
     * @param readerType тип кардридера
     */
    public static void setReaderType(Context context, ReaderType readerType) {
        // commit writes synchronously before returning. A null readerType throws
        // NullPointerException at toString.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(READER_TYPE_KEY, readerType.toString()).commit();
    }

    /**
     * Получить тип текущего обработчика кардридера
     *
     * @param context контекст
     * @return тип кардридера
     */
    public static ReaderType getReaderType(Context context) {
        // With nothing stored, the default string "MSR001" maps to iMagPay_SWIPE.
        return ReaderType.fromType(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(READER_TYPE_KEY, ReaderType.iMagPay_SWIPE.toString()));
    }
}
