/*
 * Read-only view of a purchase item held as JSON. Title, price and quantity fall back to "" or 0.0
 * when the key is absent or null. Tax codes are parsed on first use and cached.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalPurchaseItem extends AbstractEntity {

	private static final long serialVersionUID = 7864819135952090099L;
	
	private static class Consts {
        private static String Title = "Title";
        private static String Price = "Price";
        private static String Quantity = "Quantity";
        private static String TaxCode = "TaxCode";
    }

    public ExternalPurchaseItem(JSONObject json) {
        super(json);
    }

    public String getTitle() {
        try {
            // The has/isNull check covers absent and JSON-null keys; a present value of another
            // type still reaches the catch.
            return getJSON().has(Consts.Title) && !getJSON().isNull(Consts.Title) ? getJSON().getString(Consts.Title) : "";
        } catch (JSONException e) {
            return "";
        }
    }

    public double getPrice() {
        try {
            return getJSON().has(Consts.Price) && !getJSON().isNull(Consts.Price) ? getJSON().getDouble(Consts.Price) : 0.0;
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public double getQuantity() {
        try {
            return getJSON().has(Consts.Quantity) && !getJSON().isNull(Consts.Quantity) ? getJSON().getDouble(Consts.Quantity) : 0.0;
        } catch (JSONException e) {
            return 0.0;
        }
    }

    private ArrayList<String> mTaxes;
    /**
     * Returns the same cached list on later calls, so changes made by a caller remain in it.
     */
    public ArrayList<String> getTaxes() {
        if (mTaxes == null) {
            try {
                JSONArray taxes = getJSON().getJSONArray(Consts.TaxCode);
                mTaxes = new ArrayList<String>(taxes.length());
                for (int i = 0; i < taxes.length(); ++i) {
                    mTaxes.add(taxes.getString(i));
                }
            } catch (JSONException e) {
                // On a missing or malformed "TaxCode" array the cache stays null, so this returns
                // null and the parse is tried again on the next call.
                mTaxes = null;
            }
        }

        return mTaxes;
    }

}
