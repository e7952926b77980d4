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
     * @param result the stored transaction (single payment) or schedule (regular payment), the
     *               terminal name, whether a signature is needed and, for a chip payment, the EMV
     *               data; null when an approved chip payment got no online processing result
     */
    public abstract void onFinished(PaymentResultContext result);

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
