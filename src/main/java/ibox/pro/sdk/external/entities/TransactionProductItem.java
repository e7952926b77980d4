/*
 * Wraps one product line of a transaction held as a JSON object, exposing typed getters that catch
 * every exception and return "", 0 or false instead. The Taxes and Categories arrays are turned
 * into lists of TaxItem and ProductCategory on first request and kept for later calls.
 * ProductCategory is a nested view of a category object that can hold child categories, each
 * parsed lazily the same way. A category tree is therefore parsed only as deep as callers walk it.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionProductItem extends AbstractEntity {
	private static final long serialVersionUID = 5909732879104621335L;
		
	/**
	 * View over one category object. Its children are read from the "Children" key and the flag
	 * from "HasChildren". The getters follow the same fallback rules as the outer class.
	 */
	public static class ProductCategory extends AbstractEntity {
		private static final long serialVersionUID = 7293245916380012840L;

		private static class Consts {
			private static final String Id = "ID";
			private static final String State = "State";
			private static final String Name = "Name";
			private static final String Description = "Description";
			private static final String ParentId = "ParentID";
			private static final String ClientId = "ClientID";
			private static final String PhotoUrl = "PhotoUrl";
			private static final String PhotoThumbnailUrl = "PhotoThumbnailUrl";
			private static final String HasPhoto = "HasPhoto";
			private static final String ProductCount = "ProductCount";
			private static final String TotalProductCount = "TotalProductCount";
			private static final String HasChilds = "HasChildren";
			private static final String Childs = "Children";
			private static final String Updated = "Updated";
		}
		
		/**
		 * Cache for getChilds. Null means the children have not been built yet or the last attempt
		 * failed.
		 */
		private ArrayList<ProductCategory> mChilds;

		public ProductCategory(JSONObject json) {
			super(json);
		}
		
		/**
		 * Builds the child categories once. Each child is itself a ProductCategory with its own
		 * lazy cache, so grandchildren are parsed only when requested. A missing Children array or
		 * an element that is not an object gives null, which is not cached.
		 */
		public ArrayList<ProductCategory> getChilds() {
			if (mChilds == null) {
				try {
					final JSONArray childs = getJSON().getJSONArray(Consts.Childs);
					final int size = childs.length();
					mChilds = new ArrayList<ProductCategory>(size);
					for (int i = 0; i < size; i++) {
						mChilds.add(new ProductCategory(childs.getJSONObject(i)));
					}
				} catch (Exception e) {
					mChilds = null;
				}
			}
			return mChilds;
		}
		
		public int getId() {
			try {
				return getJSON().getInt(Consts.Id);
			} catch (Exception e) {
				return 0;
			}
		}
		
		/**
		 * State is read here as a boolean, not an integer code. A missing or non-boolean value
		 * gives false.
		 */
		public boolean getState() {
			try {
				return getJSON().getBoolean(Consts.State);
			} catch (Exception e) {
				return false;
			}
		}
		
		public String getName() {
			try {
				if (getJSON().has(Consts.Name)) {
					if (!getJSON().isNull(Consts.Name))
						return getJSON().getString(Consts.Name);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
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
		
		/**
		 * 0 when ParentID is absent or null, so a root category and one without a readable parent
		 * look the same.
		 */
		public int getParentId() {
			try {
				return getJSON().getInt(Consts.ParentId);
			} catch (Exception e) {
				return 0;
			}
		}
		
		public int getClientId() {
			try {
				return getJSON().getInt(Consts.ClientId);
			} catch (Exception e) {
				return 0;
			}
		}
		
		public boolean hasPhoto() {
			try {
				return getJSON().getBoolean(Consts.HasPhoto);
			} catch (Exception e) {
				return false;
			}
		}
		
		public int getProductCount() {
			try {
				return getJSON().getInt(Consts.ProductCount);
			} catch (Exception e) {
				return 0;
			}
		}
		
		public int getTotalProductCount() {
			try {
				return getJSON().getInt(Consts.TotalProductCount);
			} catch (Exception e) {
				return 0;
			}
		}
		
		public boolean hasChilds() {
			try {
				return getJSON().getBoolean(Consts.HasChilds);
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
		
		public String getPhotoThumbnailUrl() {
			try {
				if (getJSON().has(Consts.PhotoThumbnailUrl)) {
					if (!getJSON().isNull(Consts.PhotoThumbnailUrl))
						return getJSON().getString(Consts.PhotoThumbnailUrl);
					else
						return "";
				} else {
					return "";
				}
			} catch (Exception e) {
				return "";
			}
		}
		
		public String getUpdated() {
			try {
				if (getJSON().has(Consts.Updated)) {
					if (!getJSON().isNull(Consts.Updated))
						return getJSON().getString(Consts.Updated);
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
	 * JSON key names for a product line. The currency key here is "CurrencyId", not "CurrencyID",
	 * and JSON keys are case-sensitive, so the spelling must match what the server sends.
	 */
	private static class Consts {
		private static final String Id = "ID";
		private static final String Name = "Name";
		private static final String Categories = "Categories";
		private static final String PriceName = "PriceName";
		private static final String Count = "Count";
		private static final String Price = "Price";
		private static final String UnitPrice = "UnitPrice";
		private static final String CurrencyId = "CurrencyId";
		private static final String HasPhoto = "HasPhoto";
		private static final String PhotoThumbnail = "PhotoThumbnail";
		private static final String Updated = "Updated";
		private static final String Taxes = "Taxes";
	}

	/**
	 * Lazy caches for getTaxes and getCategories. Null means not yet built or the last build
	 * failed.
	 */
	private ArrayList<TaxItem> mTaxes = null;
	private ArrayList<ProductCategory> mCategories = null;
	
	public TransactionProductItem(JSONObject json) {
		super(json);
	}
	
	public int getID() {
		try {
			return getJSON().getInt(Consts.Id);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * The string getters in this class call getString without has or isNull checks. A missing key
	 * throws inside the try and yields "".
	 */
	public String getName() {
		try {
			return getJSON().getString(Consts.Name);
		} catch (Exception e) {
			return "";
		}
	}

	public String getPriceName() {
		try {
			return getJSON().getString(Consts.PriceName);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Read as a double, so a non-integer Count is kept as is. A missing or non-numeric value gives
	 * 0.
	 */
	public double getCount() {
		try {
			return getJSON().getDouble(Consts.Count);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public double getPrice() {
		try {
			return getJSON().getDouble(Consts.Price);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public double getUnitPrice() {
		try {
			return getJSON().getDouble(Consts.UnitPrice);
		} catch (Exception e) {
			return 0;
		}
	}

	public String getCurrencyId() {
		try {
			return getJSON().getString(Consts.CurrencyId);
		} catch (Exception e) {
			return "";
		}
	}
	
	public boolean hasPhoto() {
		try {
			return getJSON().getBoolean(Consts.HasPhoto);
		} catch (Exception e) {
			return false;
		}
	}
	
	public String getThumbnailUrl() {
		try {
			return getJSON().getString(Consts.PhotoThumbnail);
		} catch (Exception e) {
			return "";
		}
	}
	
	public String getUpdated() {
		try {
			return getJSON().getString(Consts.Updated);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Built separately for each product from its own Taxes array. An absent array or a bad element
	 * drops the whole list and returns null, and the next call retries.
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
	 * Parses the Categories array once into ProductCategory views. Their children are not built
	 * until getChilds is called on each one.
	 */
	public ArrayList<ProductCategory> getCategories() {
		if (mCategories == null) {
			try {
				final JSONArray categories = getJSON().getJSONArray(Consts.Categories);
				final int size = categories.length();
				mCategories = new ArrayList<ProductCategory>(size);
				for (int i = 0; i < size; i++) {
					mCategories.add(new ProductCategory(categories.getJSONObject(i)));
				}
			} catch (Exception e) {
				mCategories = null;
			}
		}
		return mCategories;
	}
}
