package com.lordedor.androidpc.common.control.widget;

/** A text field control whose focus the frame is told of (IFrameListener.notifyEditFocusedState). */
public class Edit {
}
