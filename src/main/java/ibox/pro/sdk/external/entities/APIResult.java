/*
 * Wraps the "Result" object of an API response and reads its "Error" sub-object. getErrorCode()
 * returns -1 and getErrorMessage() returns "" when either is missing. A response counts as valid
 * only when the error code is exactly 0.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResult extends AbstractEntity {

	private static final long serialVersionUID = -771842661237716091L;
	
    private static class Consts {
        private static final String Result = "Result";
        private static final String ErrorEntity = "Error";

        private static final String ErrorCode = "Code";
        private static final String ErrorMsg = "Message";
    }

    /**
     * Throws JSONException when the response has no "Result" object.
     */
    public APIResult(JSONObject json) throws JSONException {
        super(json.getJSONObject(Consts.Result));
    }

    public int getErrorCode() {
        try {
            return getJSON().getJSONObject(Consts.ErrorEntity).getInt(Consts.ErrorCode);
        } catch (Exception e) {
            // A Result with no Error object yields -1, so isValid() is false for it.
            return -1;
        }
    }

    public String getErrorMessage() {
        try {
            return getJSON().getJSONObject(Consts.ErrorEntity).getString(Consts.ErrorMsg);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isValid() {
        return getErrorCode() == 0;
    }

}
