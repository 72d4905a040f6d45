package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsTask
  implements Runnable
{
  /**
   * Mode 1 sends the payload; mode 2 waits for one incoming message.
   */
  private int mode;
  private final SmsSender2 owner;
  // The owner's URL and payload as they were when the task was made, so that a later send keeps
  // its own.
  private final String url;
  private final String payload;
  
  public SmsTask(SmsSender2 owner, int mode)
  {
    this.owner = owner;this.mode = mode;
    this.url = SmsSender2.getUrl(owner);this.payload = SmsSender2.getPayload(owner);
  }
  
  public final void run() {
    if (this.mode == 1) {
      // Set only when this task opened the connection, so a connection supplied by the owner is
      // left open. A connection the task opens is its own, so an overlapping send does not close it.
      int opened = 0;int result;
      MessageConnection connection = SmsSender2.getConnection(this.owner);
      try {
        if (connection == null) {
          connection = (MessageConnection)Connector.open(this.url);
          opened = 1;
        }
        TextMessage message = (TextMessage)connection.newMessage("text");
          message.setAddress(this.url);
          message.setPayloadText(this.payload);
          connection.send(message);
          result = 1;
      } catch (SecurityException e) { result = 3; e.toString(); e.printStackTrace();
      } catch (InterruptedIOException e) { result = 4; e.toString(); e.printStackTrace();
      } catch (IllegalArgumentException e) { result = 5; e.toString(); e.printStackTrace();
      } catch (IOException e) { result = 6; e.toString(); e.printStackTrace();
      } catch (NullPointerException e) { result = 7; e.toString(); e.printStackTrace();
      } catch (Exception e) { e.printStackTrace(); e.toString(); result = 2;
      }
      finally { 
    	  // Closes only a connection opened in this run, whether the send succeeded or not.
    	  if (opened != 0) try { connection.close(); } catch (Exception e) { e.printStackTrace();
      } }
      SmsSender2.getListener(this.owner).onCode(result);
    } else if (this.mode == 2) {
      SmsTask task = this;
      
      int received = 0;String address = null;String payload = null;
      try {
        Message message;
        // receive blocks until a message arrives; a non-text message reports its address with an
        // empty payload.
        if ((message = SmsSender2.getConnection(task.owner).receive()) instanceof TextMessage) {
          TextMessage textMessage;
          address = (textMessage = (TextMessage)message).getAddress();
          payload = textMessage.getPayloadText();
        } else {
          address = message.getAddress();
          payload = "";
        }received = 1;
      }
      catch (Exception e) {
    e.printStackTrace();
    received = 0;
      } 
      if (received != 0) {
        SmsSender2.getListener(task.owner).onMessage(address, payload);
      } else {
        // Any failure is reported as address "0" with payload "error" instead of the listener
        // getting no callback.
        SmsSender2.getListener(task.owner).onMessage("0", "error");
      }
    }
  }
}
