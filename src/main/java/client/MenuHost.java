// A window that carries a menu bar built by the application's menu builder.
package client;

import com.uvc.services.MenuBuilder;

public interface MenuHost {

    /** Builds the window's menu bar with the builder's menus; the two flags pick optional menus. */
    void attachMenus(MenuBuilder builder, boolean option1, boolean option2);
}
