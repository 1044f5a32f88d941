/*
 * Defaults: canCancel always answers false and onFinished does nothing.
 */
package app.messenger;

public class FolderCallbackAdapter
{
  public boolean canCancel()
  {
    return false;
  }

  public void onFinished()
  {
  }
}
