package ibox.pro.sdk.external.entities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class TransactionItem extends AbstractEntity {

	private final static class Consts {
		private final static String ID = "ID";
		private final static String Date = "Date";
		private final static String Description = "Description";
		private final static String Invoice = "Invoice";
		private final static String ScheduleID = "ScheduleID";
		private final static String PosID = "PosID";
		private final static String CurrencyID = "CurrencyID";
		private final static String Amount = "Amount";
		private final static String FeeTotal = "FeeTotal";
		private final static String AmountNetto = "AmountNetto";
		private final static String State = "State";
		private final static String Substate = "Substate";
		private final static String Status = "Status";
		private final static String Operation = "Operation";
		private final static String ReverseSubstate = "ReverseSubstate";
		private final static String Latitude = "Latitude";
		private final static String Longitude = "Longitude";
		private final static String HasPhoto = "HasPhoto";
		private final static String PhotoUrl = "PhotoUrl";
		private final static String HasSignature = "HasSignature";
		private final static String SignatureUrl = "SignatureUrl";
		private final static String StateDisplay = "StateDisplay";
		private final static String InvoiceUrl = "InvoiceUrl";
		private final static String Card = "Card";
		private final static String CanCancel = "CanCancel";
		private final static String CanReturn = "CanReturn";
		private final static String Format = "Format";
		private final static String CFProducts = "CFProducts";
		private final static String InputType = "InputType";
		private final static String AcquirerTranID = "AcquirerTranID";
		private final static String WithCustomFields = "WithCustomFields";
		private final static String ScheduleStepID = "ScheduleStepID";
		private final static String Taxes = "Taxes";
		private final static String TaxContributions = "TaxContributions";
		private final static String TaxCalcMode = "TaxCalcMode";
		private final static String AcquirerApprovalCode = "AcquirerApprovalCode";
		private final static String WithOrder = "WithOrder";
		/**
		 * The JSON key is spelled "OrderID". Keys must match the server field names exactly,
		 * including case.
		 */
		private final static String OrderId = "OrderID";
		private final static String Products = "Products";
		private final static String AuxData = "AuxData";
		/**
		 * This key is looked up inside the AuxData object, not at the top level.
		 */
		private final static String ExternalPurchases = "Purchases";
	}

	public enum InputType {
		SWIPE(2),
		CHIP(3),
		CASH(10);

		private int value;
		private InputType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private final static int PAYMENT_OK_STATE = 411;
	private final static long serialVersionUID = -2326090305249623718L;

	/**
	 * The pattern has no zone, so the text is read in the JVM default time zone. Locale.ENGLISH
	 * keeps parsing independent of the device locale.
	 */
	private final static SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

	private Format format;
	private ArrayList<TaxItem> mTaxes;
	private ArrayList<TaxContributionItem> mTaxContributions;
	private ArrayList<TransactionProductItem> mProducts;
	private ArrayList<ExternalPurchaseItem> mExternalPurchases;
    private ArrayList<PaymentProductItem> mCFProducts;

	public TransactionItem(JSONObject jObj) {
		super(jObj);
	}

	public String getID() {
		try {
			// A missing key or JSON null gives "" rather than the text "null". The other string
			// getters follow the same rule.
			return !getJSON().has(Consts.ID) || getJSON().isNull(Consts.ID) ? "" : getJSON().getString(Consts.ID);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns null when the key is missing, JSON null, or the text does not match the pattern. For
	 * example, "2020-01-02T03:04:05" parses, but a value with fractional seconds or a zone suffix
	 * leaves only the matched prefix parsed or fails.
	 */
	public Date getDate() {
		Date date = null;
		try {
			if (getJSON().has(Consts.Date) && !getJSON().isNull(Consts.Date)) {
				date = DateTimeFormat.parse(getJSON().getString(Consts.Date));
			}
		} catch (Exception e) {
		}
		return date;
	}

	public String getDescription() {
		try {
			return !getJSON().has(Consts.Description) || getJSON().isNull(Consts.Description) ? "" : getJSON().getString(Consts.Description);
		} catch (Exception e) {
			return "";
		}
	}

	public String getInvoice() {
		try {
			return !getJSON().has(Consts.Invoice) || getJSON().isNull(Consts.Invoice) ? "" : getJSON().getString(Consts.Invoice);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A missing or non-numeric value reads as 0, so 0 cannot be told apart from an absent field.
	 * The other int getters behave the same way.
	 */
	public int getScheduleId() {
		try {
			return getJSON().getInt(Consts.ScheduleID);
		} catch (Exception e) {
			return 0;
		}
	}

	public int getPosId() {
		try {
			return getJSON().getInt(Consts.PosID);
		} catch (Exception e) {
			return 0;
		}
	}

	public String getCurrencyId() {
		try {
			return !getJSON().has(Consts.CurrencyID) || getJSON().isNull(Consts.CurrencyID) ? "" : getJSON().getString(Consts.CurrencyID);
		} catch (Exception e) {
			return "";
		}
	}

	public double getAmount() {
		try {
			return getJSON().getDouble(Consts.Amount);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public double getFeeTotal() {
		try {
			return getJSON().getDouble(Consts.FeeTotal);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public double getAmountNetto() {
		try {
			return getJSON().getDouble(Consts.AmountNetto);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public int getState() {
		try {
			return getJSON().getInt(Consts.State);
		} catch (Exception e) {
			return 0;
		}
	}

	public int getSubState() {
		try {
			return getJSON().getInt(Consts.Substate);
		} catch (Exception e) {
			return 0;
		}
	}

	public String getStatus() {
		try {
			return !getJSON().has(Consts.Status) || getJSON().isNull(Consts.Status) ? "" : getJSON().getString(Consts.Status);
		} catch (Exception e) {
			return "";
		}
	}

	public String getOperation() {
		try {
			return !getJSON().has(Consts.Operation) || getJSON().isNull(Consts.Operation) ? "" : getJSON().getString(Consts.Operation);
		} catch (Exception e) {
			return "";
		}
	}

	public int getReverseSubState() {
		try {
			return getJSON().getInt(Consts.ReverseSubstate);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A missing value reads as 0.0, which is also a valid coordinate, so callers cannot tell it
	 * apart from a real position at 0.0.
	 */
	public double getLatitude() {
		try {
			return getJSON().getDouble(Consts.Latitude);
		} catch (Exception e) {
			return 0.0;
		}
	}

	public double getLongitude() {
		try {
			return getJSON().getDouble(Consts.Longitude);
		} catch (Exception e) {
			return 0.0;
		}
	}

	/**
	 * Missing or non-boolean values give false, so false does not prove the transaction has no
	 * photo. The other boolean getters behave the same way.
	 */
	public boolean hasPhoto() {
		try {
			return getJSON().getBoolean(Consts.HasPhoto);
		} catch (Exception e) {
			return false;
		}
	}

	public String getPhotoUrl() {
		try {
			return !getJSON().has(Consts.PhotoUrl) || getJSON().isNull(Consts.PhotoUrl) ? "" : getJSON().getString(Consts.PhotoUrl);
		} catch (Exception e) {
			return "";
		}
	}

	public boolean hasSignature() {
		try {
			return getJSON().getBoolean(Consts.HasSignature);
		} catch (Exception e) {
			return false;
		}
	}

	public String getSignatureUrl() {
		try {
			return !getJSON().has(Consts.SignatureUrl) || getJSON().isNull(Consts.SignatureUrl) ? "" : getJSON().getString(Consts.SignatureUrl);
		} catch (Exception e) {
			return "";
		}
	}

	public String getStateDisplay() {
		try {
			return !getJSON().has(Consts.StateDisplay) || getJSON().isNull(Consts.StateDisplay) ? "" : getJSON().getString(Consts.StateDisplay);
		} catch (Exception e) {
			return "";
		}
	}

	public String getInvoiceUrl() {
		try {
			return !getJSON().has(Consts.InvoiceUrl) || getJSON().isNull(Consts.InvoiceUrl) ? "" : getJSON().getString(Consts.InvoiceUrl);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A new Card is built on every call. Returns null when the Card object is missing or not an
	 * object.
	 */
	public Card getCard() {
		try {
			return new Card(getJSON().getJSONObject(Consts.Card));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean canCancel() {
		try {
			return getJSON().getBoolean(Consts.CanCancel);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean canReturn() {
		try {
			return getJSON().getBoolean(Consts.CanReturn);
		} catch (Exception e) {
			return false;
		}
	}

	public Format getFormat() {
		try {
			// Only a successfully built Format is cached. When the key is missing, the field stays
			// null and each call looks it up again.
			if (format == null) {
				format = new Format(getJSON().getJSONObject(Consts.Format));
			}
		} catch (JSONException e) {
			format = null;
		}
		return format;
	}

	public String getApprovalCode() {
		try {
			return !getJSON().has(Consts.AcquirerApprovalCode) || getJSON().isNull(Consts.AcquirerApprovalCode) ? "" : getJSON().getString(Consts.AcquirerApprovalCode);
		} catch (Exception e) {
			return "";
		}
	}

	public int getTaxCalcMode() {
		try {
			return getJSON().getInt(Consts.TaxCalcMode);
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean hasOrder() {
		try {
			return getJSON().getBoolean(Consts.WithOrder);
		} catch (Exception e) {
			return false;
		}
	}

	public String getOrderID() {
		try {
			return getJSON().getString(Consts.OrderId);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * True only when the substate equals PAYMENT_OK_STATE (411). A missing or unreadable substate
	 * reads as 0, so it yields false.
	 */
	public boolean isNotCanceled() {
		if (getSubState() == PAYMENT_OK_STATE) {
			return true;
		} else {
			return false;
		}
	}

	public ArrayList<TaxItem> getTaxes() {
		// The parsed list is cached and returned as the same instance each time, so a caller's
		// changes to it persist. An empty JSON array caches an empty list, not null. A parse
		// failure leaves the field null, so the next call parses again.
		if (mTaxes == null) {
			try {
				JSONArray taxes = getJSON().getJSONArray(Consts.Taxes);
				int size = taxes.length();
				mTaxes = new ArrayList<>(size);
				for (int i = 0; i < size; i++)
					mTaxes.add(new TaxItem(taxes.getJSONObject(i)));
			} catch (Exception e) {
				mTaxes = null;
			}
		}
		return mTaxes;
	}

	public ArrayList<TaxContributionItem> getTaxContributions() {
		if (mTaxContributions == null) {
			try {
				JSONArray contributions = getJSON().getJSONArray(Consts.TaxContributions);
				int size = contributions.length();
				mTaxContributions = new ArrayList<>(size);
				for (int i = 0; i < size; i++)
					mTaxContributions.add(new TaxContributionItem(contributions.getJSONObject(i)));
			} catch (Exception e) {
				mTaxContributions = null;
			}
		}
		return mTaxContributions;
	}

	public ArrayList<TransactionProductItem> getProducts() {
		if (mProducts == null) {
			try {
				JSONArray products = getJSON().getJSONArray(Consts.Products);
				int size = products.length();
				mProducts = new ArrayList<>(size);
				for (int i = 0; i < size; i++)
					mProducts.add(new TransactionProductItem(products.getJSONObject(i)));
			} catch (Exception e) {
				mProducts = null;
			}
		}
		return mProducts;
	}

	public ArrayList<ExternalPurchaseItem> getExternalPurchases() {
		// Purchases are read only from inside the AuxData object, under the key "Purchases". When
		// AuxData is absent or null, this returns null without caching, so every call checks
		// again.
		if (mExternalPurchases == null && getJSON().has(Consts.AuxData) && !getJSON().isNull(Consts.AuxData)) {
			try {
				JSONObject auxData = getJSON().getJSONObject(Consts.AuxData);
				JSONArray purchases = auxData.getJSONArray(Consts.ExternalPurchases);
				mExternalPurchases = new ArrayList<>(purchases.length());
				for (int i = 0; i < purchases.length(); i++)
					mExternalPurchases.add(new ExternalPurchaseItem(purchases.getJSONObject(i)));
			} catch (Exception e) {
				mExternalPurchases = null;
			}
		}
		return mExternalPurchases;
	}

    public ArrayList<PaymentProductItem> getCFProducts() {
        // Returns null on a JSONException. The field may keep the list built before the error, and
        // later calls return that list without parsing again.
        if (mCFProducts == null) {
            try {
                JSONArray products = getJSON().getJSONArray(Consts.CFProducts);
                mCFProducts = new ArrayList<>(products.length());
                for (int i = 0; i < products.length(); i++) {
                    mCFProducts.add(new PaymentProductItem(products.getJSONObject(i)));
                }
            } catch (JSONException e) {
                return null;
            }
        }
        return mCFProducts;
    }

    /**
     * Maps the numeric code to a constant by value: 2 is SWIPE, 3 is CHIP, 10 is CASH. Any other
     * code, a missing key or JSON null gives null. The values are distinct, so at most one
     * constant matches.
     */
    public InputType getInputType() {
		try {
			InputType type = null;
			if (getJSON().has(Consts.InputType) && !getJSON().isNull(Consts.InputType)) {
				int inputType = getJSON().getInt(Consts.InputType);
				for (int i = 0; i < InputType.values().length; i++) {
					if (InputType.values()[i].getValue() == inputType) {
						type = InputType.values()[i];
					}
				}
			}
			return type;
		} catch (Exception e) {
			return null;
		}
	}

	public int getAcquirerTranID() {
		try {
			return !getJSON().has(Consts.AcquirerTranID) || getJSON().isNull(Consts.AcquirerTranID) ? 0 : getJSON().getInt(Consts.AcquirerTranID);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Missing, JSON null and unreadable values all give false.
	 */
	public boolean isWithCustomFields() {
		try {
			return !getJSON().has(Consts.WithCustomFields) || getJSON().isNull(Consts.WithCustomFields) ? false : getJSON().getBoolean(Consts.WithCustomFields);
		} catch (Exception e) {
			return false;
		}
	}

    public int getScheduleStepID() {
        try {
            return !getJSON().has(Consts.ScheduleStepID) || getJSON().isNull(Consts.ScheduleStepID) ? 0 : getJSON().getInt(Consts.ScheduleStepID);
        } catch (Exception e) {
            return 0;
        }
    }

	public static class Format extends AbstractEntity {

		private final static class Consts {
			private final static String CurrencySign = "CurrencySign";
			private final static String CurrencySignSafe = "CurrencySignSafe";
			private final static String AmountFormat = "AmountFormat";
			private final static String AmountFormatWithoutCurrency = "AmountFormatWithoutCurrency";
			private final static String CurrencyE = "CurrencyE";
		}

		private static final int DEF_CURRENCY_E = 2;
		private final static long serialVersionUID = -1158004869414945735L;

		/**
		 * The constructor is private, so a Format is only created through
		 * TransactionItem.getFormat.
		 */
		private Format(JSONObject json) {
			super(json);
		}

		public String getCurrencySign() {
			try {
				return !getJSON().has(Consts.CurrencySign) || getJSON().isNull(Consts.CurrencySign) ? "" : getJSON().getString(Consts.CurrencySign);
			} catch (Exception e) {
				return "";
			}
		}

		public String getCurrencySignSafe() {
			try {
				return !getJSON().has(Consts.CurrencySignSafe) || getJSON().isNull(Consts.CurrencySignSafe) ? "" : getJSON().getString(Consts.CurrencySignSafe);
			} catch (Exception e) {
				return "";
			}
		}

		public String getAmountFormat() {
			try {
				return !getJSON().has(Consts.AmountFormat) || getJSON().isNull(Consts.AmountFormat) ? "" : getJSON().getString(Consts.AmountFormat);
			} catch (Exception e) {
				return "";
			}
		}

		public String getAmountFormatWithoutCurrency() {
			try {
				return !getJSON().has(Consts.AmountFormatWithoutCurrency) || getJSON().isNull(Consts.AmountFormatWithoutCurrency) ? "" : getJSON().getString(Consts.AmountFormatWithoutCurrency);
			} catch (Exception e) {
				return "";
			}
		}

		/**
		 * Falls back to DEF_CURRENCY_E (2) when the key is missing, JSON null, or not an integer.
		 */
		public int getCurrencyE() {
			try {
				return !getJSON().has(Consts.CurrencyE) || getJSON().isNull(Consts.CurrencyE) ? DEF_CURRENCY_E : getJSON().getInt(Consts.CurrencyE);
			} catch (Exception e) {
				return DEF_CURRENCY_E;
			}
		}
	}

	public static class Card extends AbstractEntity {

		private final static class Consts {
			private final static String IIN = "IIN";
			/**
			 * The JSON key is "BINID", not "BIN".
			 */
			private final static String BIN = "BINID";
			private final static String EXP = "EXP";
			private final static String PANMasked = "PANMasked";
			private final static String PANEnding = "PANEnding";
		}

		private final static long serialVersionUID = 1347967215200249160L;

		public Card(JSONObject json) {
			super(json);
		}

		public String getIin() {
			try {
				return !getJSON().has(Consts.IIN) || getJSON().isNull(Consts.IIN) ? "" : getJSON().getString(Consts.IIN);
			} catch (Exception e) {
				return "";
			}
		}

		public String getBin() {
			try {
				return !getJSON().has(Consts.BIN) || getJSON().isNull(Consts.BIN) ? "" : getJSON().getString(Consts.BIN);
			} catch (Exception e) {
				return "";
			}
		}

		public String getExp() {
			try {
				return !getJSON().has(Consts.EXP) || getJSON().isNull(Consts.EXP) ? "" : getJSON().getString(Consts.EXP);
			} catch (Exception e) {
				return "";
			}
		}

		public String getPanMasked() {
			try {
				return !getJSON().has(Consts.PANMasked) || getJSON().isNull(Consts.PANMasked) ? "" : getJSON().getString(Consts.PANMasked);
			} catch (Exception e) {
				return "";
			}
		}

		public String getPanEnding() {
			try {
				return !getJSON().has(Consts.PANEnding) || getJSON().isNull(Consts.PANEnding) ? "" : getJSON().getString(Consts.PANEnding);
			} catch (Exception e) {
				return "";
			}
		}
	}
}
