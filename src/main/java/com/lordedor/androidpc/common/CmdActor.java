/*
 * Turns a UI control or a direct call into one executed action. The name of the control's Command
 * is looked up in the subclass's getCmdActorMap to get an action id. The subclass then runs init,
 * getDefault builds the parameter set and the modifySet hook adjusts it. An analytics event is
 * logged if the tracker wants one, and execute receives the result. mCommandName and mAid are
 * filled in before init is called, so init, modifySet and execute can all read them for the
 * current command.
 */
package com.lordedor.androidpc.common;

import android.content.Context;
import android.util.Log;

import com.lordedor.androidpc.common.control.IControl;
import com.lordedor.androidpc.common.firebase.FirebaseLogger;
import com.lordedor.androidpc.common.firebase.impl.CommandEventTracker;
import com.lordedor.androidpc.common.frame.data.Command;
import com.lordedor.androidpc.common.frame.engine.FrameEngine;
import com.lordedor.androidpc.common.frame.engine.IActor;
import com.lordedor.office.common.HncParameterSet;

import java.util.Map;

public abstract class CmdActor implements IActor {
	/**
	 * Name of the command in the latest three-argument run call; it is overwritten on every call.
	 */
	protected String mCommandName;
	/**
	 * Action id for mCommandName from getCmdActorMap; null means this actor does not handle the
	 * command, and run stops before init.
	 */
	protected Integer mAid;

	@Override
	public boolean run(IControl control) {
		// Each missing piece (control, its context, a registered command) is logged and yields
		// false instead of throwing.
		if (control == null) {
			Log.d("App", "CmdActor::run : control이 null입니다.");
			return false;
		}

		Context context = control.getViewContext();
		if (context == null) {
			Log.d("App", "CmdActor::run : context를 얻을 수 없습니다.");
			return false;
		}

		String cmdName = control.getCommand();
		Command cmd = FrameEngine.getInstance().getCommandManager().find(cmdName);
		if (cmd == null) {
			Log.d("App", "CmdActor::run : CommandManager에서 찾지 못했습니다. Command 명 : " + cmdName);
			return false;
		}

		return run(context, cmd, control);
	}

	@Override
	public boolean run(Context context, Command command) {
		// Passes a null control, so modifySet overrides must cope with control being null.
		return run(context, command, null);
	}

	protected boolean run(Context context, Command command, IControl control) {
		mCommandName = command.getName();

		Map<String, Integer> cmdActorMap = getCmdActorMap();
		mAid = cmdActorMap.get(mCommandName);
		if (mAid == null) {
			Log.d("App", "CmdActor::run : CmdActorMap에서 찾지 못했습니다. Command 명 : " + mCommandName);
			return false;
		}

		// A failed init returns false before getDefault, modifySet or execute runs.
		if (init() == false) {
			Log.d("App", "CmdActor::run : init 실패. command 명 : " + mCommandName);
			return false;
		}

		HncParameterSet parameter = getDefault();
		
		// modifySet changes the parameter set from getDefault in place; execute later receives
		// that same object.
		modifySet(context, command, control, parameter);

		String name = command.getName();
		CommandEventTracker tracker = new CommandEventTracker(name);
		// The event is logged before execute, so it is recorded even when execute returns false.
		if(tracker.shouldTrack(name)) {
			new FirebaseLogger.Builder(tracker.getEventName())
			.build()
			.log(context);
		}
		
		return execute(parameter);
	}

	/**
	 * Re-resolves the context and Command from the control and forwards to the overridable hook;
	 * any missing piece is only logged.
	 */
	protected final void modifySet(IControl control, HncParameterSet parameter) {
		if (control == null) {
			Log.d("App", "CmdActor::modifySet : control이 null입니다.");
			return;
		}

		Context context = control.getViewContext();
		if (context == null) {
			Log.d("App", "CmdActor::modifySet : context를 얻을 수 없습니다.");
			return;
		}

		String cmdName = control.getCommand();
		Command cmd = FrameEngine.getInstance().getCommandManager().find(cmdName);
		if (cmd == null) {
			Log.d("App", "CmdActor::modifySet : CommandManager에서 찾지 못했습니다. Command 명 : " + cmdName);
			return;
		}
		modifySet(context, cmd, control, parameter);
	}

	protected void modifySet(Context context, Command command, IControl control, HncParameterSet parameter) {
		// No-op by default; the defaults from getDefault pass to execute unchanged.
		return;
	}

	public abstract Map<String, Integer> getCmdActorMap();
	public abstract HncParameterSet getDefault();
	protected abstract boolean init();
	public abstract boolean execute(HncParameterSet parameter);
}
