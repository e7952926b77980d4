/*
 * Read-only JSON views of a payment product attached to a transaction. The item gives its ID,
 * transaction ID, a product Description under "ProductDesc" and a list of Field objects under
 * "Fields". Each Field holds a text value or image URL plus its own Field.Description under
 * "FieldDesc", giving type, required flag, mask, regular expression and default. Getters catch
 * JSONException for missing or mistyped keys and return defaults such as 0, "", DISABLED, BOTH,
 * TEXT, false or null. Nested descriptions are rebuilt on each call, while the field list is
 * cached.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProductItem extends AbstractEntity {

	private static final long serialVersionUID = -5301806962211904622L;

	/**
	 * Describes a product: its ID, state, title, code and which payment kinds it applies to.
	 */
	public static class Description extends AbstractEntity {

		private static final long serialVersionUID = -2318807436720785595L;

		/**
		 * JSON "Apply" codes. BOTH has the code 0xFFFF and is also the fallback for any unknown
		 * code.
		 */
		public enum PaymentType {
            PAYMENT(0x01),
            RECURRENT(0x02),
            BOTH( 0xFFFF),
            NONE(0x00);

            private int value;

            PaymentType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /**
             * Linear search over the constants: 0x02 gives RECURRENT, 0x00 gives NONE, and an
             * unlisted code such as 0x05 gives BOTH.
             */
            public static PaymentType fromValue(int value) {
                for ( int i = 0; i < PaymentType.values().length; ++i ) {
                    if ( PaymentType.values()[i].value == value ) {
                        return PaymentType.values()[i];
                    }
                }

                return BOTH;
            }
        };

        /**
         * Matched by position: a JSON State of 0 gives DISABLED and 1 gives ENABLED, so the order
         * of the constants matters.
         */
        public enum State {
            DISABLED,
            ENABLED
        }

        private static class Consts {
            private static final String ID = "ID";
            private static final String State = "State";
            private static final String Title = "Title";
            private static final String Code = "Code";
            private static final String Apply = "Apply";
        }

        public Description(JSONObject json) {
            super(json);
        }

        /**
         * Parses JSON text and throws JSONException on malformed input; toString() yields text
         * this constructor accepts.
         */
        public Description(String json) throws JSONException {
            super(new JSONObject(json));
        }

        /**
         * Returns the raw JSON text, so a Description can be stored as a string and rebuilt with
         * Description(String).
         */
        @Override
        public String toString() {
            return getJSON().toString();
        }

        public int getID() {
            try {
                return getJSON().getInt(Consts.ID);
            } catch (JSONException e) {
                return 0;
            }
        }

        public State getState() {
            try {
                // The integer is used as an index into State.values(); a missing or non-integer
                // key returns DISABLED.
                return State.values()[getJSON().getInt(Consts.State)];
            } catch (JSONException e) {
                return State.DISABLED;
            }
        }

        public String getTitle() {
            try {
                return getJSON().getString(Consts.Title);
            } catch (JSONException e) {
                return "";
            }
        }

        public String getCode() {
            try {
                return getJSON().getString(Consts.Code);
            } catch (JSONException e) {
                return "";
            }
        }

        public PaymentType getApply() {
            try {
                // A missing key and an unknown code both give BOTH.
                return PaymentType.fromValue( getJSON().getInt( Consts.Apply ) );
            } catch (JSONException e) {
                return PaymentType.BOTH;
            }
        }
    }

    /**
     * One filled-in value of a payment product, with its ID, owning product ID, text value or
     * image URL and field description.
     */
    public static class Field extends AbstractEntity {

		private static final long serialVersionUID = -7817050628579283508L;

		/**
		 * Defines a field: ID, state, title, code, product description ID, type, required flag,
		 * text mask, regular expression, multiline flag and default value.
		 */
		public static class Description extends AbstractEntity {

			private static final long serialVersionUID = 2279851952852806673L;

			public enum Type {
                TEXT( 0x01 ),
                IMAGE( 0x02 );

                private int type;

                Type(int value) {
                    type = value;
                }

                public int intValue() {
                    return type;
                }

                /**
                 * Unknown codes return null, so getType() can return null for a present but
                 * unlisted FieldTypeID.
                 */
                public static Type fromInt(int type) {
                    switch (type) {
                        case 0x01: return TEXT;
                        case 0x02: return IMAGE;
                        default: return null;
                    }
                }
            };

            private static class Consts {
                private static final String ID = "ID";
                private static final String State = "State";
                private static final String Title = "Title";
                private static final String Code = "Code";
                private static final String ProductDescId = "ProductDescId";
                private static final String FieldTypeID = "FieldTypeID";
                private static final String Required = "Required";
                private static final String TextMask = "TextMask";
                private static final String TextRegExp = "TextRegExp";
                private static final String TextMultiline = "TextMultiline";
                private static final String DefaultValue = "DefaultValue";
            }

            public Description(JSONObject json) {
                super(json);
            }

            @Override
            public String toString() {
                return getJSON().toString();
            }

            public int getID() {
                try {
                    return getJSON().getInt(Consts.ID);
                } catch (JSONException e) {
                    return 0;
                }
            }

            /**
             * Uses the same position-based State as the product Description: 0 gives DISABLED, 1
             * gives ENABLED.
             */
            public PaymentProductItem.Description.State getState() {
                try {
                    return PaymentProductItem.Description.State.values()[getJSON().getInt(Consts.State)];
                } catch (JSONException e) {
                    return PaymentProductItem.Description.State.DISABLED;
                }
            }

            public String getTitle() {
                try {
                    return getJSON().getString(Consts.Title);
                } catch (JSONException e) {
                    return "";
                }
            }

            public String getCode() {
                try {
                    return getJSON().getString(Consts.Code);
                } catch (JSONException e) {
                    return "";
                }
            }

            public int getProductDescId() {
                try {
                    return getJSON().getInt(Consts.ProductDescId);
                } catch (JSONException e) {
                    return 0;
                }
            }

            public Type getType() {
                try {
                    return Type.fromInt( getJSON().getInt( Consts.FieldTypeID ) );
                } catch (JSONException e) {
                    // TEXT is returned only when the key is missing or not an integer, unlike
                    // fromInt, which returns null for unknown codes.
                    return Type.TEXT;
                }
            }

            public boolean isRequired() {
                try {
                    return getJSON().getBoolean(Consts.Required);
                } catch (JSONException e) {
                    return false;
                }
            }

            public String getDefaultValue() {
                try {
                    return getJSON().getString(Consts.DefaultValue);
                } catch (JSONException e) {
                    // A missing default gives "", while a missing mask or regular expression gives
                    // null.
                    return "";
                }
            }

            public String getTextMask() {
                try {
                    // In org.json, isNull is true both for an absent key and for JSON null, so
                    // either case returns null.
                    return getJSON().isNull(Consts.TextMask) ? null : getJSON().getString(Consts.TextMask);
                } catch (JSONException e) {
                    return null;
                }
            }

            public String getTextRegExp() {
                try {
                    return getJSON().isNull(Consts.TextRegExp) ? null : getJSON().getString(Consts.TextRegExp);
                } catch (JSONException e) {
                    return null;
                }
            }

            public boolean isTextMultiline() {
                try {
                    // An absent or null key gives false, as does a value that is not a boolean.
                    return getJSON().isNull(Consts.TextMultiline) ? false : getJSON().getBoolean(Consts.TextMultiline);
                } catch (JSONException e) {
                    return false;
                }
            }
        }

        private static class Consts {
            private static final String ID = "ID";
            private static final String ProductID = "ProductID";
            /**
             * The JSON key for the text value is "TextVal".
             */
            private static final String TextValue = "TextVal";
            private static final String ImageUrl = "ImageUrl";
            private static final String FieldDesc = "FieldDesc";
        }

        public Field(JSONObject json) {
            super(json);
        }

        public int getID() {
            try {
                return getJSON().getInt(Consts.ID);
            } catch (JSONException e) {
                return 0;
            }
        }

        public int getProductID() {
            try {
                return getJSON().getInt(Consts.ProductID);
            } catch (JSONException e) {
                return 0;
            }
        }

        public String getTextValue() {
            try {
                return getJSON().getString(Consts.TextValue);
            } catch (JSONException e) {
                return "";
            }
        }

        public String getImageUrl() {
            try {
                return getJSON().getString(Consts.ImageUrl);
            } catch (JSONException e) {
                return "";
            }
        }

        public Description getDescription() {
            try {
                // Builds a new wrapper on each call, and returns null when "FieldDesc" is missing
                // or not an object.
                return new Description(getJSON().getJSONObject(Consts.FieldDesc));
            } catch (JSONException e) {
                return null;
            }
        }
    }

    private static class Consts {
        private static final String ID = "ID";
        private static final String TransactionID = "TransactionID";
        private static final String ProductDesc = "ProductDesc";
        private static final String Fields = "Fields";
    }

    public PaymentProductItem(JSONObject json) {
        super(json);
    }

    public int getID() {
        try {
            return getJSON().getInt(Consts.ID);
        } catch (JSONException e) {
            return 0;
        }
    }

    public String getTransactionID() {
        try {
            return getJSON().getString(Consts.TransactionID);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Builds a new wrapper on each call, and returns null when "ProductDesc" is missing or not an
     * object.
     */
    public Description getDescription() {
        try {
            return new Description(getJSON().getJSONObject(Consts.ProductDesc));
        } catch (JSONException e) {
            return null;
        }
    }

    private ArrayList<Field> mFields;

    /**
     * Parsed once and cached, so later calls return the same list and changes made by a caller
     * remain in it.
     */
    public ArrayList<Field> getFields() {
        if (mFields == null) {
            try {
                JSONArray fields = getJSON().getJSONArray(Consts.Fields);
                mFields = new ArrayList<Field>(fields.length());
                for (int i = 0; i < fields.length(); ++i) {
                    mFields.add(new Field(fields.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // When "Fields" is missing or holds a non-object entry, the cache stays null, so
                // this returns null and retries on the next call.
                mFields = null;
            }
        }

        return mFields;
    }
}
