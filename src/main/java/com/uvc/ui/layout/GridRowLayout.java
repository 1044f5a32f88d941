// Grid of equal cells (rows x columns), as GridLayout lays it out.
package com.uvc.ui.layout;

import java.awt.GridLayout;

public class GridRowLayout extends GridLayout {

    public GridRowLayout(int rows, int columns) {
        super(rows, columns);
    }
}
