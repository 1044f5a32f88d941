package com.uvc.ui;

/** The looks of the busy indicator shown over a list while it loads. */
public enum IndicatorStyle {
    DEFAULT,
    STANDARD,
    /** The small indicator over a message body while it loads. */
    SMALL
}
