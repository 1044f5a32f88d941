// A window that builds its own "Window" menu (the open windows of the application) with the menu builder.
package core;

import com.uvc.services.MenuBuilder;
import com.uvc.services.WindowMenuInterface;

public interface WindowMenuHost {

    /** Builds the window's Window menu; the two flags pick optional items. */
    WindowMenuInterface createWindowMenu(MenuBuilder builder, boolean option1, boolean option2);
}
