package com.lordedor.androidpc.common.control;

/** Refreshes a control from its host's state; msgId tells why. */
public interface IUpdater {
	void updateView(IControl ctrl, int msgId);
}
