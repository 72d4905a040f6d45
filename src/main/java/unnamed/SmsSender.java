/*
 * Sends a text message on a background thread when an event arrives, then reports the outcome to a
 * listener through onCode. onEvent builds an sms URL from the endpoint and an optional port,
 * copies the current listener into a new task and starts it. run does the send on that thread.
 */
package unnamed;

import com.samsung.util.SM;
import com.samsung.util.SMS;

public class SmsSender implements com.lannolor.agave.EventListener, Runnable {

    private SmsListener listener;
    private String address;
    private String message;
    private Exception error;

    public void onEvent(String endpoint, int dataSize, String payload) {
        // Each send runs on its own copy, so that a send that follows cannot overwrite its text
        // and address.
        SmsSender task = new SmsSender();
        task.listener = listener;
        task.message = payload;
        String dest = endpoint;
        int port = dataSize;
        String url = "sms://" + dest;
        if (port != -1) {
            url = url + ":" + String.valueOf(port);
        }
        task.address = url;
        task.error = null;
        Thread thread = new Thread(task);
        thread.start();
    }

    public void onMessage(SmsListener l) {
        listener = l;
    }

    public void run() {
        SM sm = new SM();
        boolean success = false;
        try {
            sm.setData(message);
            sm.setDestAddress(address);
            SMS.send(sm);
            success = true;
        } catch (Exception e) {
            error = e;
        }
        // Code 1 reports success and 2 reports failure. run calls the listener without a null
        // check, so onMessage has to have set one before the event.
        if (success) {
            listener.onCode(1);
        } else {
            error.toString();
            listener.onCode(2);
        }
    }
}
