/*
 * Sends and receives SMS on background threads. onEvent stores the target and payload, builds the
 * URL and starts an SmsTask in mode 1, and incoming-message notices start mode 2. SmsTask reads
 * and writes these fields through the static accessors.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import com.lannolor.agave.EventListener;

public class SmsSender2 implements EventListener, MessageListener {
    private SmsListener listener;
    private MessageConnection connection = null;
    private String url;
    private String payload;
    private String address;
    private int port;

    public final void onEvent(String address, int port, String payload) {
        this.address = address;
        this.payload = payload;
        this.port = port;

        String target = this.address;
        int targetPort = this.port;
        String url = (new StringBuffer()).append("sms://").append(target).toString();
        if (targetPort != -1)
            url = (new StringBuffer()).append(url).append(":").append(String.valueOf(targetPort)).toString();
        this.url = url;

        (new Thread(new SmsTask(this, 1))).start();
    }


    /**
     * Each incoming-message notice starts a separate receive thread on the connection it names, so
     * notices that overlap run at the same time.
     */
    public void notifyIncomingMessage(MessageConnection connection) {
        // Only the latest notice's connection is kept in the field that the receive task reads.
        this.connection = connection;
        (new Thread(new SmsTask(this, 2))).start();
    }

    /**
     * Registers the listener that SmsTask reads through getListener; the name does not mean a
     * message arrived.
     */
    public final void onMessage(SmsListener listener) {
        this.listener = listener;
    }

    static MessageConnection getConnection(SmsSender2 smssender2) {
        return smssender2.connection;
    }

    static MessageConnection setConnection(SmsSender2 smssender2, MessageConnection messageconnection) {
        // Returns the value just stored.
        return smssender2.connection = messageconnection;
    }

    static String getUrl(SmsSender2 smssender2) {
        return smssender2.url;
    }

    static String getPayload(SmsSender2 smssender2) {
        return smssender2.payload;
    }

    static SmsListener getListener(SmsSender2 smssender2) {
        return smssender2.listener;
    }
}
