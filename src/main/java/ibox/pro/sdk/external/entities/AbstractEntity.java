package ibox.pro.sdk.external.entities;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the read-only JSON views. JSONObject is not Serializable, so the wrapped object is
 * written as its JSON text and parsed again when read back.
 */
public abstract class AbstractEntity implements Serializable {

	private static final long serialVersionUID = 5480417652093184326L;

    private transient JSONObject json;

    protected AbstractEntity(JSONObject json) {
        this.json = json;
    }

    /**
     * The wrapped object itself, not a copy.
     */
    public JSONObject getJSON() {
        return json;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(json == null ? null : json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String text = (String) in.readObject();
        try {
            json = text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
