/* Stand-in of the host platform's KDBizException, written from what this project calls. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
