/*
 * Read-only JSON view of one tax contribution: ID, name and total tax read from "TotalTax". Each
 * getter catches any exception and returns -1, "" or 0.0 in its place.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class TaxContributionItem extends AbstractEntity {

	private static final long serialVersionUID = -1119603254418506769L;

	private static class Consts {
        private static final String Id = "ID";
        private static final String Name = "Name";
        private static final String Total = "TotalTax";
    }

    public TaxContributionItem(JSONObject json) {
        super(json);
    }

    public int getId() {
        try {
            return getJSON().getInt(Consts.Id);
        } catch (Exception e) {
            // -1 marks an absent or non-integer ID, so a real ID of -1 cannot be told apart from a
            // missing one.
            return -1;
        }
    }

    public String getName() {
        try {
            return getJSON().getString(Consts.Name);
        } catch (Exception e) {
            return "";
        }
    }

    public double getTotal() {
        try {
            return getJSON().getDouble(Consts.Total);
        } catch (Exception e) {
            return 0.0;
        }
    }

}
