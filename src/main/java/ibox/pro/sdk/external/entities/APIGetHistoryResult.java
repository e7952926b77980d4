package ibox.pro.sdk.external.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the transaction history (Report.History).
 */
public class APIGetHistoryResult extends APIResult {

	private static final long serialVersionUID = -3187460523398217804L;

    private static class Consts {
        private static final String Transactions = "Transactions";
    }

    public APIGetHistoryResult(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * The page's transactions in server order. Empty when Transactions is missing or null;
     * entries that are not JSON objects are skipped.
     */
    public List<TransactionItem> getTransactions() {
        ArrayList<TransactionItem> res = new ArrayList<TransactionItem>();
        if (!getJSON().has(Consts.Transactions) || getJSON().isNull(Consts.Transactions))
            return res;
        try {
            JSONArray items = getJSON().getJSONArray(Consts.Transactions);
            for (int i = 0, l = items.length(); i < l; ++i) {
                JSONObject item = items.optJSONObject(i);
                if (item != null)
                    res.add(new TransactionItem(item));
            }
        } catch (JSONException e) {
        }
        return res;
    }
}
