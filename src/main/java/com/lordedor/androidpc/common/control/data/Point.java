package com.lordedor.androidpc.common.control.data;

/** A point on the frame's screen (IFrameListener). */
public class Point {
}
