// A row of controls: a flow layout with the given alignment (FlowLayout's constants) and gaps.
package com.uvc.ui.layout;

import java.awt.FlowLayout;

public class PanelLayout extends FlowLayout {

    public PanelLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }
}
