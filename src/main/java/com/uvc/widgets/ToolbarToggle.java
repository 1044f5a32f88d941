// A toggle button of the main tool bar (see FilterCheckBox).
package com.uvc.widgets;

public class ToolbarToggle extends FilterCheckBox {
}
