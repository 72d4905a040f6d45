/*
 * An IOException whose message carries the parse position as "message @line:column", using
 * "ParseException" when the message is null, and whose printStackTrace also prints the wrapped
 * cause when there is one.
 */
package unnamed;

import java.io.IOException;

public class ParseException
  extends IOException
{
  private Exception cause;
  
  public ParseException(String message, Exception cause, int line, int column) {
    super(new StringBuffer().append(message == null ? "ParseException" : message).append(" @").append(line).append(":").append(column).toString());
    this.cause = cause;
  }
  
  public void printStackTrace() {
    super.printStackTrace();
    if (this.cause != null) this.cause.printStackTrace();
  }
}
