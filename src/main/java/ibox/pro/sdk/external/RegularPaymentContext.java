package ibox.pro.sdk.external;

import java.util.Date;
import java.util.List;

/**
 * Parameters of a regular (scheduled) payment on top of those of a single payment. Which fields
 * the server uses depends on the repeat type: the month for Quarterly and Annual, the day for
 * Monthly, Quarterly and Annual, the day of week for Weekly, the arbitrary days for
 * ArbitraryDates. Hour and minute are sent only when both are non-negative.
 */
public class RegularPaymentContext extends PaymentContext {

    private static final long serialVersionUID = 4123557981305472916L;

    private String receiptEmail;
    private String receiptPhone;
    private PaymentController.RegularRepeatType repeatType;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private Date startDate;
    private Date endDate;
    private int dayOfWeek;
    private List<Date> arbitraryDays;
    private int repeatCount;
    private PaymentController.RegularEndType endType = PaymentController.RegularEndType.BY_QUANTITY;

    public void setReceiptEmail(String value) {
        receiptEmail = value;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public void setReceiptPhone(String value) {
        receiptPhone = value;
    }

    public String getReceiptPhone() {
        return receiptPhone;
    }

    public void setRepeatType(PaymentController.RegularRepeatType value) {
        repeatType = value;
    }

    public PaymentController.RegularRepeatType getRepeatType() {
        return repeatType;
    }

    /**
     * Sent as the month number for Quarterly and as the month for Annual.
     */
    public void setMonth(int value) {
        month = value;
    }

    public int getMonth() {
        return month;
    }

    public void setDay(int value) {
        day = value;
    }

    public int getDay() {
        return day;
    }

    public void setHour(int value) {
        hour = value;
    }

    public int getHour() {
        return hour;
    }

    public void setMinute(int value) {
        minute = value;
    }

    public int getMinute() {
        return minute;
    }

    public void setStartDate(Date value) {
        startDate = value;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date value) {
        endDate = value;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setDayOfWeek(int value) {
        dayOfWeek = value;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * Stored by reference; the list must be Serializable for the context to be.
     */
    public void setArbitraryDays(List<Date> value) {
        arbitraryDays = value;
    }

    public List<Date> getArbitraryDays() {
        return arbitraryDays;
    }

    public void setRepeatCount(int value) {
        repeatCount = value;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Defaults to BY_QUANTITY. Must not be null: PaymentController sends its ordinal.
     */
    public void setEndType(PaymentController.RegularEndType value) {
        endType = value;
    }

    public PaymentController.RegularEndType getEndType() {
        return endType;
    }
}
