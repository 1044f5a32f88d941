// A window that shows a help page of the program: the index.htm page in the resource folder it is given.
package dialogs;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class HelpDialog extends JDialog {

    private final JEditorPane page = new JEditorPane();

    /**
     * @param folder resource folder of the help pages, ending with '/'
     * @param resizable whether the user may resize the window
     */
    public HelpDialog(JDialog owner, boolean modal, String folder, String title, boolean resizable) {
        super(owner, title, modal);
        page.setEditable(false);
        page.setContentType("text/html");
        URL index = HelpDialog.class.getResource(folder + "index.htm");
        if (index != null)
            show(index);
        else
            page.setText("<html><body>" + folder + "index.htm</body></html>");
        JScrollPane scroll = new JScrollPane(page);
        scroll.setPreferredSize(new Dimension(520, 420));
        setContentPane(scroll);
        setResizable(resizable);
        pack();
        setLocationRelativeTo(owner);
    }

    private void show(URL url) {
        try {
            page.setPage(url);
        } catch (IOException e) {
            page.setText("<html><body>" + url + "</body></html>");
        }
    }
}
