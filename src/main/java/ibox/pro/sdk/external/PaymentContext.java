/*
 * Mutable, serializable holder for one payment request: amount, description, transaction ID,
 * payment type, an image, and a payment product code with its image and text data maps keyed by
 * string. The setters store the given references directly, so later changes to a passed array or
 * map show through the getters. reset() returns every field to 0.0 or null so the same instance
 * can be reused for the next payment.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;
import java.util.HashMap;

public class PaymentContext implements Serializable {

    /**
     * Holds two kinds: a payment or its reversal.
     */
    public enum PaymentType {
        PAYMENT, REVERSE
    }

    /**
     * Fixed so that serialized instances stay readable while the class's fields are unchanged.
     */
    private static final long serialVersionUID = 332304831714079392L;

    private double amount;
    private String description;
    private String transactionID;
    private PaymentType type;
    /**
     * Stored and returned as the same array instance, with no copy on set or get.
     */
    private byte[] image;

    private String paymentProductCode;
    /**
     * Declared as HashMap, the serializable concrete type, so the maps travel with the object when
     * it is serialized.
     */
    private HashMap<String, byte[]> paymentProductImageData;
    private HashMap<String, String> paymentProductTextData;

    /**
     * Clears all eight fields; type becomes null rather than a default kind, so callers must set
     * it again.
     */
    public void reset() {
        amount = 0.0;
        description = null;
        transactionID = null;
        type = null;
        image = null;

        paymentProductCode = null;
        paymentProductImageData = null;
        paymentProductTextData = null;
    }

    public void setAmount(double value) {
        amount = value;
    }

    public double getAmount() {
        return amount;
    }

    public void setDescription(String value) {
        description = value;
    }

    public String getDescription() {
        return description;
    }

    public void setTransactionID(String value) {
        transactionID = value;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setType(PaymentType value) {
        type = value;
    }

    public PaymentType getType() {
        return type;
    }

    public void setImage(byte[] value) {
        image = value;
    }

    public byte[] getImage() {
        return image;
    }

    public void setPaymentProductCode(String value) {
        paymentProductCode = value;
    }

    public String getPaymentProductCode() {
        return paymentProductCode;
    }

    public void setPaymentProductImageData(HashMap<String, byte[]> value) {
        paymentProductImageData = value;
    }

    public HashMap<String, byte[]> getPaymentProductImageData() {
        return paymentProductImageData;
    }

    public void setPaymentProductTextData(HashMap<String, String> value) {
        paymentProductTextData = value;
    }

    public HashMap<String, String> getPaymentProductTextData() {
        return paymentProductTextData;
    }
}
