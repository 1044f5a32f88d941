/*
 * Passes the text area's current text to the owner's submitResponse when a state change with
 * action 0 occurs.
 */
package app.messenger.ui;

import com.uvc.swing.StateChangeListener;

import javax.swing.JTextArea;

class TextAreaListener
  implements StateChangeListener
{
  final RequestMessageHandler owner;
  private final JTextArea textArea;
  
  TextAreaListener(RequestMessageHandler ownerHandler, JTextArea ta)
  {
    owner = ownerHandler;
    textArea = ta;
  }
  
  public void onStateChange(int event, int action)
  {
    // The event code is ignored, and true is always passed as the first argument.
    if (action == 0) {
      owner.submitResponse(true, textArea.getText());
    }
  }
}
