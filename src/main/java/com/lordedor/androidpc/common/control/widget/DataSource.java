package com.lordedor.androidpc.common.control.widget;

/** Items a control shows, whose pictures the frame can reflect (IFrameListener.reflectDataSourceImage). */
public class DataSource {
}
