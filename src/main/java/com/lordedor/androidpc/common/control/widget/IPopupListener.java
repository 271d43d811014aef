package com.lordedor.androidpc.common.control.widget;

/** Told about a popup the frame shows for a control (IFrameListener.showPopup). */
public interface IPopupListener {
}
