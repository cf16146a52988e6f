/*
 * Checked exception whose message tells the user why token signing was refused.
 */
package melsano.ihtkk.common;

public class IHTKKException extends Exception {

    public IHTKKException(String message) {
        super(message);
    }
}
