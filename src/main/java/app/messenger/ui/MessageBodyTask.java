/*
 * Builds the HTML for one message's body off the Swing thread, then inserts it into a given
 * element of the editor's document on the Swing thread, after a header block for each history
 * message of the node. run makes sure the node's history is loaded, marks the message's flags, and
 * reduces the HTML to the body content. runSwingUpdate prepends the history blocks and spacer
 * paragraphs, inserts the result, and scrolls to the top unless the user has scrolled.
 */
package app.messenger.ui;

import com.uvc.gui.BackgroundTask;
import com.uvc.gui.PrintableEditor;
import com.uvc.gui.html.HtmlUtils;
import com.uvc.utils.UVCLogger;

import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

class MessageBodyTask
  implements BackgroundTask
{
	final MessageHistoryNode node;
	final MessageBodyRenderer owner;
  final Element element;
  String html;
	
  MessageBodyTask(MessageBodyRenderer owner, MessageHistoryNode node, Element element)
  {
  	this.owner = owner;
  	this.node = node;
    this.element = element;
    html = null;
  }

  @Override
  public void run()
  {
  	// Loads the history here in the same worker so it is ready for runSwingUpdate; node.run
  	// returns at once if it is already loaded.
  	if (node.historyMessages == null)
  	{
  		node.run();
  	}
    owner.controller.updateMessageFlags(node.message, owner.viewMode, false);
    //If the message is HTML and is viewed in mode 0 or may not be shown with format 1, use its message string as it is.
    if (node.message.getMimeString() != null && node.message.getMimeString().startsWith("text/html") && (owner.viewMode == 0 || (!node.message.isFormatAllowed(1))))
    {
    	html = node.message.getMessageString(owner.viewMode);
    }
    else //Render it to HTML before displaying it.
    { 
    	html=PrintableEditor.textToHtml(node.message.getMessageString(owner.viewMode), owner.editor.getTextAttributes(), false);
    }
    // Keep only the content between the body tags.
    int i = 0;
    int j;
    // With no body tag found, the whole string is kept; with no closing match, everything from j
    // to the end is kept.
    if ((j = HtmlUtils.findTag(html, i, false, true, new HTML.Tag[] { HTML.Tag.BODY })) != -1)
    {
    	int k = HtmlUtils.findTag(html, j, true, false, new HTML.Tag[] { HTML.Tag.BODY });
    	if (k == -1)
    	{
    		html = html.substring(j);
    	}
    	else
    	{
    		html = html.substring(j, k);
    	}
    }
  }

  @Override
  public void runSwingUpdate()
  {
    try
    {
    	HTMLDocument doc = (HTMLDocument)owner.editor.getDocument();
      // If the editor's document was replaced since this task was made, nothing is inserted.
      if (doc == element.getDocument())
      {
        if ((node.historyMessages != null) && (node.historyMessages.length > 0)) {
          html = "<p style=\"margin-top: 0\">\r\n</p>\r\n" + html;
          // Walking from the last index and prepending each block keeps index order: for history
          // A, B, the result is spacer, A, B, spacer, body.
          for (int i = node.historyMessages.length - 1; i >= 0; i--) {
            if (!node.isAncestor(node.historyMessages[i])) {
              html = node.renderBlock(i) + html;
            }
          }
        }
        html = "<p style=\"margin-top: 0\">\r\n</p>\r\n" + html;
        doc.insertBeforeEnd(element, html);
        
        if (!owner.editor.getScrollControl().hasUserScrolled()) {
        	owner.editor.getScrollControl().scrollTo(0);
        }
      }
    }
    catch (Throwable throwable)
    {
      UVCLogger.log(throwable, null, true);
    }
    // Placed after the catch, so the overlay is hidden even when insertion fails or is skipped.
    owner.setOverlayVisible(false);
  }
}
