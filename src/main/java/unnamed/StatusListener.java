/*
 * Callback for a status code with a message, and for progress as current out of total.
 */
package unnamed;

public abstract interface StatusListener
{
  public abstract void notifyStatus(int status, String message);
  
  public abstract void notifyProgress(int current, int total);
}
