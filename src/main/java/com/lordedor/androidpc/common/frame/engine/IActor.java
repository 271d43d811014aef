package com.lordedor.androidpc.common.frame.engine;

import android.content.Context;

import com.lordedor.androidpc.common.control.IControl;
import com.lordedor.androidpc.common.frame.data.Command;

/** Runs commands: the one a control names, or one given directly. True when it was carried out. */
public interface IActor {
	boolean run(IControl control);
	boolean run(Context context, Command command);
}
