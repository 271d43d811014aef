package com.lordedor.androidpc.common.control.container;

/** A popup container the frame creates and closes (IFrameListener). */
public class Popup {
}
