/*
 * Forwards each mouse click on the merge-field list to its dialog, whose onListClick inserts only
 * on double-clicks.
 */
package app.messenger.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MergeFieldMouseListener extends MouseAdapter{

    final MailMergeDialog owner;

    MergeFieldMouseListener(MailMergeDialog ownerDialog){ owner  =ownerDialog; }

    public void mouseClicked(MouseEvent mouseEvent){ owner.onListClick(mouseEvent); }
}
