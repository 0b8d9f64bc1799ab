// Stand-in for the sibling module kd.taxc.bdtaxr: the service result wrapper (success flag, data, message).
package kd.taxc.bdtaxr.common.dto;

/**
 * Result of a service call: a success flag, the data and, on failure, a message.
 */
public class TaxResult<T> {

    private final boolean success;
    private final T data;
    private final String message;

    public TaxResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, data, null);
    }

    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<>(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
