/*
 * Sends one HTTP GET or POST on a background thread and reports the outcome to a StatusListener.
 * send joins the parameters into a query, copies the headers and starts a worker thread; run opens
 * the connection, sets headers, writes the body for POST and hands the reply to readResponse. The
 * listener gets status 1 with the UTF-8 reply text on HTTP 200, 3 with empty text for any other
 * code, and 2 with the exception text on failure, plus progress calls while the reply is read. run
 * calls the listener without a null check, so setListener must come before send.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable
{
  /**
   * Each element is a two-item String array holding a header name and value.
   */
  private Vector headers;
  private StatusListener listener;
  private String url;
  private int method;

  private String body;
  private String pendingBody;

  private Exception error;
  /**
   * Counts body bytes written by writeBody; run sets it to 1 when no body is written.
   */
  private int bytesSent;
  private Thread worker = null;

  // method: 1 = GET, 2 = POST
  public HttpRequest(String url, int method)
  {
    if (!(method == 1 || method == 2))
    {
      throw new IllegalArgumentException(
        "Connection type not supported. Use either GET or POST.");
    }
    this.url = url;
    this.method = method;
    this.headers = new Vector();
  }

  public final void send(Hashtable params, Hashtable headers)
  {
    // Catenate parameters
    StringBuffer buffer = new StringBuffer("");
    if (params != null && params.size() > 0)
    {
      Enumeration names = params.keys();

      while (names.hasMoreElements())
      {
        String name = names.nextElement().toString();
        // Pairs are joined as name=value with & between them, in the table's enumeration order, so
        // {a=1, b=2} may give a=1&b=2 or b=2&a=1.
        buffer.append(name).append("=").append(params.get(name).toString());
        if (names.hasMoreElements())
        {
          buffer.append("&");
        }
      }
      this.body = buffer.toString();
    }
    else
    {
      // A null or empty table leaves no query, so run opens the bare URL.
      this.body = null;
    }
    // Headers from an earlier send are dropped, not merged.
    this.headers.removeAllElements();
    if (headers != null)
    {
      Enumeration keys = headers.keys();
      while (keys.hasMoreElements())
      {
        String key = keys.nextElement().toString();
        this.headers.addElement(new String[] { key, headers.get(key).toString() });
      }
    }
    this.pendingBody = null;
    this.bytesSent = 0;

    // Submit the query asynchronously
    this.worker = new Thread(this);
    // send returns at once; results arrive only through the listener, and a second send while a
    // worker runs overwrites fields that worker reads.
    this.worker.start();
  }

  public final void setListener(StatusListener listener)
  {
    this.listener = listener;
  }

  public final void run()
  {
    boolean failed = false;

    String queryString = body;
    // Open an HTTP connection
    HttpConnection connection = null;
    try
    {
      // With pendingBody always null after send, GET places the query in the URL, and POST or an
      // empty query opens the bare URL with the request's own method.
      if (queryString != null &&
        queryString.length() > 0 &&
        (pendingBody != null || this.isGet()))
      {
        String target = this.url + "?" + queryString;
        connection = (HttpConnection)Connector.open(target,
                                                    Connector.READ_WRITE, true);
        if (pendingBody != null)
        {
          connection.setRequestMethod(HttpConnection.POST);
        }
        else
        {
          connection.setRequestMethod(HttpConnection.GET);
        }
      }
      else
      {
        connection = (HttpConnection)Connector.open(url,
                                                    Connector.READ_WRITE, true);
        connection.setRequestMethod(this.isGet() ? HttpConnection.GET : HttpConnection.POST);
      }
      // add headers to the request
      addHeaders(connection);

      // Write POST data if we have any
      if (method == 2 && pendingBody == null)
      {
        // POST sends the query as the request body; GET writes nothing.
        writeBody(connection, queryString);
      }
      else
      if (pendingBody != null)
      {
        writeBody(connection, pendingBody);
      }
      else
        bytesSent = 1;
      // send the request, get the response
      body = null;
      // The query is cleared before the reply is read, so a later run needs a new send to carry
      // parameters.
      pendingBody = null;
      readResponse(connection);
      // The worker waits half a second after the reply is handled, before the finally block closes
      // the connection.
      Thread.sleep(500);
    }
    catch (SecurityException ex)
    {
      failed = true;
      error = ex;
      ex.printStackTrace();
    }
    catch (IOException ex)
    {
      failed = true;
      error = ex;
      ex.printStackTrace();
    }
    catch (Exception ex)
    {
      // This also catches exceptions thrown by the listener during readResponse and an interrupted
      // sleep, so the listener can receive status 2 after it already got status 1.
      failed = true;
      error = ex;
      ex.printStackTrace();
    }
    finally
    {
      // Close the request object
      if (connection != null)
      {
        try
        {
          connection.close();
        }
        catch (IOException exception)
        {
          exception.printStackTrace();
        }
      }
    }

    if (failed)
    {
      listener.notifyStatus( 2, error.toString() );
    }
  }

  private void writeBody(HttpConnection connection, String body) throws IOException
  {
    DataOutputStream output = connection.openDataOutputStream();
    try
    {
      // Bytes are written one at a time so bytesSent grows by one per byte.
      byte[] bytes = AnimatedSprite.encodeUtf8(body);
      for (int i = 0; i < bytes.length; ++i)
      {
        output.write(bytes[i]);
        ++bytesSent;
      }
    }
    finally
    {
      if (output != null)
      {
        output.close();
      }
    }
  }

  private void readResponse(HttpConnection connection) throws IOException
  {
    // Only 200 has its body read; every other code, redirects included, is reported as status 3
    // with empty text.
    int code = connection.getResponseCode();

    switch (code)
    {
      case HttpConnection.HTTP_OK:
      {
        DataInputStream input = connection.openDataInputStream();

        byte[] responseBytes = null;

        String responseData;
        try
        {
          // With a known length the read stops at that length or at end of stream, and keeps only
          // the bytes read.
          int contentLength = (int)connection.getLength();
          // Progress is reported after each read; a length of 1000 read as 400 then 600 bytes
          // gives (400, 1000) then (1000, 1000).
          if ( contentLength > 0)
          {
            int totalRead = 0;
            int lastRead = 0;

            responseBytes = new byte[contentLength];

            while ((totalRead != contentLength) && (lastRead != -1))
            {
              lastRead = input.read(responseBytes, totalRead,
                                    contentLength - totalRead);
              if (lastRead == -1)
              {
                byte[] received = new byte[totalRead];
                System.arraycopy(responseBytes, 0, received, 0, totalRead);
                responseBytes = received;
                break;
              }
              totalRead += lastRead;
              listener.notifyProgress(totalRead, contentLength);
            }
          }
          else
          // we don't know how big the response is, so read it one byte at a time
          {
            // With no positive length the body is read byte by byte to end of stream, and progress
            // is reported once as 100 of 100.
            ByteArrayOutputStream responseBufs = new ByteArrayOutputStream();

            int nextByte;
            while ((nextByte = input.read()) != -1)
            {
              responseBufs.write(nextByte);
            }
            listener.notifyProgress(100, 100);
            responseBytes = responseBufs.toByteArray();

            try
            {
              responseBufs.close();
            }
            catch (Throwable ex)
            {
              ex.printStackTrace();
            }
          }
          responseData = new String(responseBytes,"UTF-8");
        }
        finally
        {
          if (input != null)
          {
            input.close();
          }
        }
        listener.notifyStatus( 1, responseData );
        break;
      }
      default:
        listener.notifyStatus(3, "");
        break;
    }
  }

  private void addHeaders(HttpConnection connection) throws IOException
  {
    for (int h = 0; h < headers.size(); ++h)
    {
      String[] header = (String[])(headers.elementAt(h));
      connection.setRequestProperty(header[0], header[1]);
    }
  }

  private boolean isGet()
  {
    return method == 1;
  }
}
