package ibox.pro.sdk.external;

/**
 * Thrown when a payment cannot be started.
 */
public class PaymentException extends Exception {

    private static final long serialVersionUID = -6062914853309158226L;

    public PaymentException(String message) {
        super(message);
    }
}
