package com.lordedor.androidpc.common.control;

/** What a live preview shows (IFrameListener.doPreview and onPreview). */
public class LivePreviewData {
}
