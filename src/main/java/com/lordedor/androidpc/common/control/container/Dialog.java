package com.lordedor.androidpc.common.control.container;

/** A dialog container the frame creates (IFrameListener.createChild). */
public class Dialog {
}
