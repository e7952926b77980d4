package ibox.pro.sdk.external;

import java.io.Serializable;
import java.util.HashMap;

import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

/**
 * What a finished payment hands to PaymentControllerListener.onFinished. A single payment fills
 * the transaction, a regular payment the schedule; the other one stays null.
 */
public class PaymentResultContext implements Serializable {

    private static final long serialVersionUID = -1530476928471325507L;

    private TransactionItem transactionItem;
    private ScheduleItem scheduleItem;
    private String terminalName;
    private boolean requiresSignature;
    private HashMap<String, String> emvData;

    public void setTransactionItem(TransactionItem value) {
        transactionItem = value;
    }

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    public void setScheduleItem(ScheduleItem value) {
        scheduleItem = value;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    public void setTerminalName(String value) {
        terminalName = value;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setRequiresSignature(boolean value) {
        requiresSignature = value;
    }

    /**
     * When true, the host should send the customer's signature with adjust(...).
     */
    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    public void setEmvData(HashMap<String, String> value) {
        emvData = value;
    }

    /**
     * EMV tag to value, as returned by the server for a chip payment; null otherwise.
     */
    public HashMap<String, String> getEmvData() {
        return emvData;
    }
}
