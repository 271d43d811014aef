package com.lordedor.androidpc.common.control;

/** A view that takes keyboard support from the frame (IFrameListener.onKeyboardSupport). */
public interface IView {
}
