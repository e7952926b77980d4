package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Callbacks from PaymentController. Three of them return a value the caller acts on: the index
 * chosen from apps, whether the schedule is accepted, and whether a single payment is accepted
 * after schedule creation fails.
 */
public interface PaymentControllerListener {

    /**
     * Notifies about errors.
     *
     * @param error type of error
     * @param message error description
     */
    public abstract void onError(PaymentController.PaymentError error, String message);

    /**
     * Notifies about the completion of the payment.
     *
     * @param transactionID transaction ID
     * @param status transaction status
     * @param message transaction message
     * @param tipAvailable <b><code>true</code></b> if tip is available, <b><code>false</code></b> otherwise
     */
    public abstract void onFinished(String transactionID, String status, String message, boolean tipAvailable);

    /**
     * Called when one of several applications has to be selected.
     *
     * @param apps applications to select from
     * @return selected application index
     */
    public abstract int onSelectApplication(List<String> apps);

    /**
     * Called to request a decision on creation of a schedule.
     *
     * @param schedule schedule entries
     * @param nextPayment next payment amount
     * @return is user accepting the schedule
     */
    public abstract boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double nextPayment);

    /**
     * Notifies about the failed schedule creation.
     *
     * @param error error type
     * @param message error description
     * @return is user accepting only one payment
     */
    public abstract boolean onScheduleCreationFailed(PaymentController.PaymentError error, String message);

    /**
     * Notifies about reader events.
     *
     * @param event event type
     */
    public abstract void onReaderEvent(PaymentController.ReaderEvent event);

}
