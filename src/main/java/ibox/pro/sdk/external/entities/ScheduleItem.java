package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * A regular-payment schedule as stored by the server (Schedule.Submit).
 */
public class ScheduleItem extends AbstractEntity {

	private static final long serialVersionUID = 7716093452361508215L;

    private static class Consts {
        private static final String ID = "ID";
    }

    public ScheduleItem(JSONObject json) {
        super(json);
    }

    /**
     * -1 when ID is missing or not an integer.
     */
    public int getID() {
        try {
            return getJSON().getInt(Consts.ID);
        } catch (Exception e) {
            return -1;
        }
    }
}
