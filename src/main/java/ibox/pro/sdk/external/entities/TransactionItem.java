/*
 * Wraps one transaction record held as a JSON object and exposes its fields through typed getters
 * that do not throw. Each getter reads its key from getJSON(), and a missing key, a JSON null or
 * an unreadable value gives a fallback of "", 0, false or null instead of an exception. Nested
 * objects are wrapped in the Card and Format views. Arrays become lists of item entities on first
 * request and are kept in fields, so later calls return the same list. Derived values, such as the
 * map URL and the cancel check, are recomputed from the getters on every call.
 */
package ibox.pro.sdk.external.entities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionItem extends AbstractEntity {
	private static final long serialVersionUID = -2326090305249623718L;
	
	/**
	 * One instance is shared by every TransactionItem, and SimpleDateFormat is not thread-safe, so
	 * getDate parses while holding a lock on it. Locale.ENGLISH keeps parsing independent of the
	 * device locale. No time zone is set, so the parsed time is read in the JVM default zone.
	 */
	private static final SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
	
	/**
	 * Evaluated once at class load. When the default locale has an empty language code, "en" is
	 * used so the map URL never ends with an empty language parameter. A later change of the
	 * default locale is not picked up.
	 */
	private static final String lang = Locale.getDefault().getLanguage().trim().equals("")? "en" : Locale.getDefault().getLanguage();
	
	/**
	 * Lazily built lists filled by the collection getters. Null means the list has not been built
	 * yet or the last attempt failed, so the next getter call parses again.
	 */
	private ArrayList<TaxItem> mTaxes;
	private ArrayList<TaxContributionItem> mTaxContributions;
	private ArrayList<TransactionProductItem> mProducts;
	private ArrayList<ExternalPurchaseItem> mExternalPurchases;
	
	/**
	 * Cache for getFormat. It is filled on the first successful read and then returned without
	 * touching the JSON again.
	 */
	private Format format;
	private ArrayList<PaymentProductItem> mCFProducts;

	/**
	 * JSON key names read from the backing object. OrderId maps to "OrderID". ExternalPurchases
	 * maps to "Purchases", which is read inside the AuxData object and not at the top level.
	 */
	private static final class Consts {
		private static final String ID = "ID";
		private static final String Date = "Date";
		private static final String Description = "Description";
		private static final String Invoice = "Invoice";
		private static final String ScheduleID = "ScheduleID";
		private static final String PosID = "PosID";
		private static final String CurrencyID = "CurrencyID";
		private static final String Amount = "Amount";
		private static final String FeeTotal = "FeeTotal";
		private static final String AmountNetto = "AmountNetto";
		private static final String State = "State";
		private static final String Substate = "Substate";
		private static final String Status = "Status";
		private static final String Operation = "Operation";
		private static final String ReverseSubstate = "ReverseSubstate";
		private static final String Latitude = "Latitude";
		private static final String Longitude = "Longitude";
		private static final String HasPhoto = "HasPhoto";
		private static final String PhotoUrl = "PhotoUrl";
		private static final String HasSignature = "HasSignature";
		private static final String SignatureUrl = "SignatureUrl";
		private static final String StateDisplay = "StateDisplay";
		private static final String InvoiceUrl = "InvoiceUrl";
		private static final String Card = "Card";
		private static final String CanCancel = "CanCancel";
		private static final String CanReturn = "CanReturn";
		private static final String Format = "Format";
		private static final String CFProducts = "CFProducts";
		private static final String InputType = "InputType";
		private static final String AcquirerTranID = "AcquirerTranID";
		private static final String WithCustomFields = "WithCustomFields";
		private static final String ScheduleStepID = "ScheduleStepID";
		private static final String Taxes = "Taxes";
		private static final String TaxContributions = "TaxContributions";
		private static final String TaxCalcMode = "TaxCalcMode";
		private static final String AcquirerApprovalCode = "AcquirerApprovalCode";
		private static final String WithOrder = "WithOrder";
		private static final String OrderId = "OrderID";
		private static final String Products = "Products";
		private static final String AuxData = "AuxData";
		private static final String ExternalPurchases = "Purchases";
	}
	
	/**
	 * Compared with getSubState in isNotCanceled.
	 */
	private static final int PAYMENT_OK_STATE = 411;

	/**
	 * Each constant carries the numeric code stored under the InputType key. getInputType maps a
	 * code back to a constant by comparing it with getValue.
	 */
	public enum InputType {
		SWIPE(2), CHIP(3), CASH(10);
		
		private int value;
		InputType(int value){
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Read-only view over the nested "Card" object. The private constructor means instances come
	 * only from getCard. Every getter returns "" when its key is absent, null or not readable as a
	 * string.
	 */
	public static class Card extends AbstractEntity {
		private static final long serialVersionUID = 1347967215200249160L;

		private static class Consts {
			private static final String IIN = "IIN";
			private static final String BIN = "BINID";
			private static final String EXP = "EXP";
			private static final String PANMasked = "PANMasked";
			private static final String PANEnding = "PANEnding";
		}
		
		private Card(JSONObject json) {
			super(json);
		}

		public String getIin() {
			try {
				if (getJSON().has(Consts.IIN)) {
					if (!getJSON().isNull(Consts.IIN))
						return getJSON().getString(Consts.IIN);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}

		public String getBin() {
			try {
				if (getJSON().has(Consts.BIN)) {
					if (!getJSON().isNull(Consts.BIN))
						return getJSON().getString(Consts.BIN);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}

		public String getExp() {
			try {
				if (getJSON().has(Consts.EXP)) {
					if (!getJSON().isNull(Consts.EXP))
						return getJSON().getString(Consts.EXP);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}

		public String getPanMasked() {
			try {
				if (getJSON().has(Consts.PANMasked)) {
					if (!getJSON().isNull(Consts.PANMasked))
						return getJSON().getString(Consts.PANMasked);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}

		public String getPanEnding() {
			try {
				if (getJSON().has(Consts.PANEnding)) {
					if (!getJSON().isNull(Consts.PANEnding))
						return getJSON().getString(Consts.PANEnding);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}
	}
	
	/**
	 * Read-only view over the nested "Format" object, created only by getFormat. The string
	 * getters fall back to "" the same way as Card's getters.
	 */
	public static class Format extends AbstractEntity {
		private static final long serialVersionUID = -1158004869414945735L;
		
		private static class Consts {
			private static final String CurrencySign = "CurrencySign";
			private static final String CurrencySignSafe = "CurrencySignSafe";
			private static final String AmountFormat = "AmountFormat";
			private static final String AmountFormatWithoutCurrency = "AmountFormatWithoutCurrency";
			private static final String CurrencyE = "CurrencyE";
		}
		
		/**
		 * Fallback for getCurrencyE, used when CurrencyE is absent, null or not an integer.
		 */
		private static final int DEF_CURRENCY_E = 2;

		private Format(JSONObject json) {
			super(json);
		}

		public String getCurrencySign() {
			try {
				if (getJSON().has(Consts.CurrencySign)) {
					if (!getJSON().isNull(Consts.CurrencySign))
						return getJSON().getString(Consts.CurrencySign);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}

		public String getCurrencySignSafe() {
			try {
				if (getJSON().has(Consts.CurrencySignSafe)) {
					if (!getJSON().isNull(Consts.CurrencySignSafe))
						return getJSON().getString(Consts.CurrencySignSafe);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}

		public String getAmountFormat() {
			try {
				if (getJSON().has(Consts.AmountFormat)) {
					if (!getJSON().isNull(Consts.AmountFormat))
						return getJSON().getString(Consts.AmountFormat);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}

		public String getAmountFormatWithoutCurrency() {
			try {
				if (getJSON().has(Consts.AmountFormatWithoutCurrency)) {
					if (!getJSON().isNull(Consts.AmountFormatWithoutCurrency))
						return getJSON().getString(Consts.AmountFormatWithoutCurrency);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}
		
		public int getCurrencyE() {
			try {
				if (getJSON().has(Consts.CurrencyE)) {
					if (!getJSON().isNull(Consts.CurrencyE))
						return getJSON().getInt(Consts.CurrencyE);
					else
						return DEF_CURRENCY_E;
				} else {
					return DEF_CURRENCY_E;
				}
			} catch (Exception e) {
				return DEF_CURRENCY_E;
			}
		}
	}

	public TransactionItem(JSONObject jObj) {
		super(jObj);
	}

	public String getId() {
		try {
			if (getJSON().has(Consts.ID)) {
				if (!getJSON().isNull(Consts.ID))
					return getJSON().getString(Consts.ID);
				else
					return "";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Gives the same result as getId through a single conditional. An absent or null ID returns
	 * "", and any read error is caught and also returns "".
	 */
	public String getID() {
		try {
			return !getJSON().has(Consts.ID) || getJSON().isNull(Consts.ID) ? "" : getJSON().getString(Consts.ID);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns null when Date is absent, null, or does not match the yyyy-MM-dd'T'HH:mm:ss pattern,
	 * because the ParseException is caught along with JSON errors.
	 */
	public Date getDate() {
		try {
			if (getJSON().has(Consts.Date)) {
				if (!getJSON().isNull(Consts.Date))
					synchronized (DateTimeFormat) {
						// The lock is needed because the formatter keeps parse state in the shared
						// static instance.
						return DateTimeFormat.parse(getJSON().getString(Consts.Date));
					}
				else
					return null;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public String getDescription() {
		try {
			if (getJSON().has(Consts.Description)) {
				if (!getJSON().isNull(Consts.Description))
					return getJSON().getString(Consts.Description);
				else
					return "";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public String getInvoice() {
		try {
			if (getJSON().has(Consts.Invoice)) {
				if (!getJSON().isNull(Consts.Invoice))
					return getJSON().getString(Consts.Invoice);
				else
					return "";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Numeric getters of this shape rely only on the catch. A missing key or a JSON null both make
	 * getInt throw, so the result is 0, and 0 cannot be told apart from an absent value.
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
			if (getJSON().has(Consts.CurrencyID)) {
				if (!getJSON().isNull(Consts.CurrencyID))
					return getJSON().getString(Consts.CurrencyID);
				else
					return "";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Same fallback rule: Amount, FeeTotal and AmountNetto each read 0.0 when their key is missing
	 * or not numeric.
	 */
	public double getAmount() {
		try {
			return getJSON().getDouble(Consts.Amount);
		} catch (Exception e) {
			return 0;
		}
	}

	public double getFeeTotal() {
		try {
			return getJSON().getDouble(Consts.FeeTotal);
		} catch (Exception e) {
			return 0;
		}
	}

	public double getAmountNetto() {
		try {
			return getJSON().getDouble(Consts.AmountNetto);
		} catch (Exception e) {
			return 0;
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
			if (getJSON().has(Consts.Status)) {
				if (!getJSON().isNull(Consts.Status))
					return getJSON().getString(Consts.Status);
				else
					return "";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public String getOperation() {
		try {
			if (getJSON().has(Consts.Operation)) {
				if (!getJSON().isNull(Consts.Operation))
					return getJSON().getString(Consts.Operation);
				else
					return "";
			} else {
				return "";
			}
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

	public double getLatitude() {
		try {
			return getJSON().getDouble(Consts.Latitude);
		} catch (Exception e) {
			return 0;
		}
	}

	public double getLongitude() {
		try {
			return getJSON().getDouble(Consts.Longitude);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Both coordinates must be non-zero. A point with exactly 0 in either coordinate reports
	 * false; for example, latitude 0.0 with longitude 30.5 gives false.
	 */
	public boolean hasLatLng() {
		if (getLongitude() != 0 && getLatitude() != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Locale.US keeps a dot as the decimal separator in the URL whatever the device locale is.
	 * %.4f rounds each coordinate, so 55.755826 becomes "55.7558". This method does not call
	 * hasLatLng, so missing coordinates yield center=0.0000,0.0000.
	 */
	public final String getLocationUrl() {
		return String.format(Locale.US,
				"http://maps.googleapis.com/maps/api/staticmap?center=%.4f,%.4f&zoom=15&size=600x322&sensor=true&format=png&language=" + lang, 
				getLatitude(), getLongitude()
		);
	}
	
	
	public boolean hasPhoto() {
		try {
			return getJSON().getBoolean(Consts.HasPhoto);
		} catch (Exception e) {
			return false;
		}
	}
	
	public String getPhotoUrl() {
		try {
			if (getJSON().has(Consts.PhotoUrl)) {
				if (!getJSON().isNull(Consts.PhotoUrl))
					return getJSON().getString(Consts.PhotoUrl);
				else
					return "";
			} else {
				return "";
			}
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
			if (getJSON().has(Consts.SignatureUrl)) {
				if (!getJSON().isNull(Consts.SignatureUrl))
					return getJSON().getString(Consts.SignatureUrl);
				else
					return "";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public String getStateDisplay() {
		try {
			if (getJSON().has(Consts.StateDisplay)) {
				if (!getJSON().isNull(Consts.StateDisplay))
					return getJSON().getString(Consts.StateDisplay);
				else
					return "";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public String getInvoiceUrl() {
		try {
			if (getJSON().has(Consts.InvoiceUrl)) {
				if (!getJSON().isNull(Consts.InvoiceUrl))
					return getJSON().getString(Consts.InvoiceUrl);
				else
					return "";
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Builds a new Card on every call and does not cache it. Returns null when "Card" is missing
	 * or is not a JSON object.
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

	/**
	 * Built once and cached. Only JSONException is caught: when Format is missing or not an
	 * object, the cache stays null, null is returned, and the next call tries again.
	 */
	public Format getFormat() {
		try {
			if (format == null)
				format = new Format(getJSON().getJSONObject(Consts.Format));
		} catch (JSONException e) {
			format = null;
		}
		return format;
	}

	public String getApprovalCode() {
		try {
			if (getJSON().has(Consts.AcquirerApprovalCode)) {
				if (!getJSON().isNull(Consts.AcquirerApprovalCode))
					return getJSON().getString(Consts.AcquirerApprovalCode);
				else
					return "";
			} else {
				return "";
			}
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
	
	/**
	 * Relies on isNull alone. In org.json isNull is also true for a key that is not present, so an
	 * absent or null OrderID both give "".
	 */
	public String getOrderID() {
		try {
			return getJSON().isNull(Consts.OrderId) ? "" : getJSON().getString(Consts.OrderId);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * True only when getSubState equals PAYMENT_OK_STATE. A missing Substate reads as 0 and gives
	 * false.
	 */
	public boolean isNotCanceled() {
		if (getSubState() == PAYMENT_OK_STATE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parses the Taxes array once into TaxItem objects. If the key is absent or any element is not
	 * an object, the partly filled list is dropped and null is returned, so callers get either a
	 * complete list or null. Each call hands back the same mutable list.
	 */
	public ArrayList<TaxItem> getTaxes() {
		if (mTaxes == null) {
			try {
				final JSONArray taxes = getJSON().getJSONArray(Consts.Taxes);
				final int size = taxes.length();
				mTaxes = new ArrayList<TaxItem>(size);
				for (int i = 0; i < size; i++) {
					mTaxes.add(new TaxItem(taxes.getJSONObject(i)));
				}
			} catch (Exception e) {
				mTaxes = null;
			}
		}
		return mTaxes;
	}

	/**
	 * Same lazy pattern over TaxContributions. Null is returned on an absent array or a bad
	 * element, and the next call retries.
	 */
	public ArrayList<TaxContributionItem> getTaxContributions() {
		if (mTaxContributions == null) {
			try {
				final JSONArray contributions = getJSON().getJSONArray(Consts.TaxContributions);
				final int size = contributions.length();
				mTaxContributions = new ArrayList<TaxContributionItem>(size);
				for (int i = 0; i < size; i++) {
					mTaxContributions.add(new TaxContributionItem(contributions.getJSONObject(i)));
				}
			} catch (Exception e) {
				mTaxContributions = null;
			}
		}
		return mTaxContributions;
	}

	/**
	 * Same lazy pattern over the Products array, building one TransactionProductItem per element.
	 */
	public ArrayList<TransactionProductItem> getProducts() {
		if (mProducts == null) {
			try {
				final JSONArray products = getJSON().getJSONArray(Consts.Products);
				final int size = products.length();
				mProducts = new ArrayList<TransactionProductItem>(size);
				for (int i = 0; i < size; i++) {
					mProducts.add(new TransactionProductItem(products.getJSONObject(i)));
				}
			} catch (Exception e) {
				mProducts = null;
			}
		}
		return mProducts;
	}

	public ArrayList<ExternalPurchaseItem> getExternalPurchases() {
		// The AuxData guard sits outside the try, so an absent or null AuxData returns null
		// without any parse attempt. An AuxData object with no Purchases array also gives null
		// through the catch.
		if (mExternalPurchases == null && getJSON().has(Consts.AuxData) && !getJSON().isNull(Consts.AuxData)) {
			try {
				final JSONObject aux = getJSON().getJSONObject(Consts.AuxData);
				final JSONArray purchases = aux.getJSONArray(Consts.ExternalPurchases);
				mExternalPurchases = new ArrayList<ExternalPurchaseItem>(purchases.length());
				for (int i = 0; i < purchases.length(); i++) {
					mExternalPurchases.add(new ExternalPurchaseItem(purchases.getJSONObject(i)));
				}
			} catch (Exception e) {
				mExternalPurchases = null;
			}
		}
		return mExternalPurchases;
	}
				
	/**
	 * Only JSONException is caught. On failure the cache is cleared and null is returned, so a
	 * later call parses again.
	 */
	public ArrayList<PaymentProductItem> getCFProducts() {
		
		try {
			if (mCFProducts == null) {
				JSONArray jCFProducts = getJSON().getJSONArray(Consts.CFProducts);
				mCFProducts = new ArrayList<PaymentProductItem>(jCFProducts.length());
				for (int i = 0; i < jCFProducts.length(); i++) {
					mCFProducts.add(new PaymentProductItem(jCFProducts.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			mCFProducts = null;
			return null;
		}

		return mCFProducts;
	}

	/**
	 * Scans InputType.values() linearly. A stored 3 returns CHIP, while 5 matches no constant and
	 * returns null, the same as an absent or null key.
	 */
	public InputType getInputType() {
		try {
			if (getJSON().has(Consts.InputType)) {
				if (getJSON().isNull(Consts.InputType)) {
					return null;
				} else {
					int inputType = getJSON().getInt(Consts.InputType);
					for (int i = 0; i < InputType.values().length; i++) {
						if (InputType.values()[i].getValue() == inputType) {
							return InputType.values()[i];
						}
					}
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unlike getScheduleId, this checks for presence and null explicitly, but every failure path
	 * still ends in 0.
	 */
	public int getAcquirerTranID() {
		try {
			if (getJSON().has(Consts.AcquirerTranID)) {
				if (!getJSON().isNull(Consts.AcquirerTranID))
					return getJSON().getInt(Consts.AcquirerTranID);
				else
					return 0;
			} else {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * False when WithCustomFields is absent, null or not a boolean.
	 */
	public boolean isWithCustomFields() {
		try {
			if (getJSON().has(Consts.WithCustomFields)) {
				if (!getJSON().isNull(Consts.WithCustomFields))
					return getJSON().getBoolean(Consts.WithCustomFields);
				else
					return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	public int getScheduleStepID() {
		try {
			if (getJSON().has(Consts.ScheduleStepID)) {
				if (!getJSON().isNull(Consts.ScheduleStepID))
					return getJSON().getInt(Consts.ScheduleStepID);
				else
					return 0;
			} else {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	
}
