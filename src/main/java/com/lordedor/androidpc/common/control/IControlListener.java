package com.lordedor.androidpc.common.control;

/** Told when the user acts on a control: cmd is the control's command. */
public interface IControlListener {
	void doActor(String cmd, IControl control);
}
