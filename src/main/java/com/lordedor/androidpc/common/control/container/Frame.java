package com.lordedor.androidpc.common.control.container;

/** The window that hosts the controls: FrameEngine keeps the current one, message boxes belong to it. */
public interface Frame {
}
