/*
 * Checked exception whose message is meant to be shown to the user.
 */
package clearing.ccc;

public class CCCException extends Exception {
	public CCCException(String msg) {
        super(msg);
        
	}
    public CCCException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
