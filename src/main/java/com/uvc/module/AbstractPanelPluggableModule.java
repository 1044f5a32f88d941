// Base of a hosted module that is itself the panel the application shows (the mail and the
// messenger module).
package com.uvc.module;

import javax.swing.JPanel;

public abstract class AbstractPanelPluggableModule extends JPanel implements PluggableModuleInterface {
}
