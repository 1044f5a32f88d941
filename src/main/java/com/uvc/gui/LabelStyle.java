// The looks a WarningLabel can take.
package com.uvc.gui;

public enum LabelStyle {
    BOLD, CAPTION, CHIP, INFO, SECONDARY, STATUS, WARNING, WRAPPED
}
