/*
 * Read-only JSON view of a tax, with its ID, name, rate and code, plus a helper that wraps every
 * object entry of a JSON array. The ID comes back as a nullable Integer. Name and code give "" for
 * absent or null keys, and the rate falls back to 0.0.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxItem extends AbstractEntity {

	private static final long serialVersionUID = -4976134026334709380L;

	private static class Consts {
        private static final String Id = "ID";
        private static final String Name = "Name";
        private static final String Rate = "Rate";
        private static final String Code = "Code";
    }

    public TaxItem(JSONObject json) {
        super(json);
    }

    /**
     * Entries that are not JSON objects are skipped, so the list can be shorter than the array:
     * [{...}, 5, {...}] gives two items.
     */
    public static ArrayList<TaxItem> fromArray(JSONArray items) {
        ArrayList<TaxItem> res = new ArrayList<TaxItem>(items.length());
        for (int i = 0, l = items.length(); i < l; ++i) {
            try {
                res.add(new TaxItem(items.getJSONObject(i)));
            } catch (JSONException e) {
            }
        }

        return res;
    }

    /**
     * Returns null, not 0 or -1, when the ID is absent or not an integer, so callers must check
     * for null before unboxing.
     */
    public Integer getId() {
        try {
            return getJSON().getInt(Consts.Id);
        } catch (Exception e) {
            return null;
        }
    }

    public String getName() {
        try {
            return getJSON().has(Consts.Name) && !getJSON().isNull(Consts.Name) ? getJSON().getString(Consts.Name) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An absent or non-numeric rate gives 0.0, the same as a real zero rate.
     */
    public double getRate() {
        try {
            return getJSON().getDouble(Consts.Rate);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public String getCode() {
        try {
            return getJSON().has(Consts.Code) && !getJSON().isNull(Consts.Code) ? getJSON().getString(Consts.Code) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return getJSON().toString();
    }
}
