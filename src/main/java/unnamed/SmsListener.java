/*
 * Callback for a received message, given as two strings, and for an integer code.
 */
package unnamed;

public interface SmsListener {
    void onMessage(String s, String s1);

    void onCode(int i);
}
