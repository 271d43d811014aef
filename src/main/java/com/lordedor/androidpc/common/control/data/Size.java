package com.lordedor.androidpc.common.control.data;

/** A width and height pair of the frame (IFrameListener). */
public class Size {
}
