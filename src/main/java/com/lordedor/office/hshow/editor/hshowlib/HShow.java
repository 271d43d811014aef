/*
 * The slide editor, reduced to what the transition panel needs: a few slides, each with its
 * transition {effect type, direction, duration in ms}, and the transition panel, shown as a
 * workspace navigation page when the editor starts. The panel's controls run their commands
 * through TransitionActor, and after each one TransitionWSActor's updaters refresh every control
 * from the current slide. Extras: "slides" (how many, 3 by default; 0 leaves nothing to set) and
 * "effect", "direction", "duration" (the first slide's transition).
 */
package com.lordedor.office.hshow.editor.hshowlib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.lordedor.androidpc.common.CmdActor;
import com.lordedor.androidpc.common.control.Control;
import com.lordedor.androidpc.common.control.IControl;
import com.lordedor.androidpc.common.control.IControlListener;
import com.lordedor.androidpc.common.control.container.Frame;
import com.lordedor.androidpc.common.control.container.WorkspaceNavigation;
import com.lordedor.androidpc.common.control.panel.LinearPanel;
import com.lordedor.androidpc.common.control.skin.DefaultSkin;
import com.lordedor.androidpc.common.control.skin.ISkin;
import com.lordedor.androidpc.common.control.widget.Button;
import com.lordedor.androidpc.common.control.widget.Check;
import com.lordedor.androidpc.common.control.widget.Combo;
import com.lordedor.androidpc.common.control.widget.List;
import com.lordedor.androidpc.common.control.widget.Spin;
import com.lordedor.androidpc.common.frame.data.Command;
import com.lordedor.androidpc.common.frame.engine.FrameEngine;
import com.lordedor.office.common.HncParameterSet;
import com.lordedor.office.hshow.editor.hshowlib.updater.HslIsEnabled;
import com.lordedor.office.hshow.editor.hshowlib.updater.TransitionWSActor;
import com.lordedor.office.hshow.slideshow.transition.HslTransitionHShowDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HShow extends Activity implements IControlListener, Frame, WorkspaceNavigation.INavigationCloseListener {
	public static final String CMD_EFFECT = "transition_effect";
	public static final String CMD_DIRECTION = "transition_direction";
	public static final String CMD_DURATION = "transition_duration";
	public static final String CMD_PREVIEW = "transition_preview";
	public static final String CMD_PLAY = "transition_play";
	public static final String CMD_APPLY_ALL = "transition_apply_all";
	private static final String CMD_SLIDE = "slide_select";
	private static final String CMD_PANEL = "transition_panel";

	/**
	 * Each slide has one array of {effect type, direction value, duration ms}. execute replaces a
	 * slide's array rather than editing it in place.
	 */
	private int[][] slides;
	/**
	 * The index of the slide the panel edits, or -1 when there are no slides; -1 disables every
	 * panel control through isTransitionEnable.
	 */
	private int current;
	/**
	 * The last preview setting that execute stored. getDefault puts it into each parameter set,
	 * and modifySet changes it there only for the preview check.
	 */
	private boolean preview;

	private WorkspaceNavigation navigation;
	private Button slideView;
	private Button transitionButton;
	private final ArrayList<Button> slideButtons = new ArrayList<>();
	private LinearPanel transitionPanel;
	private List effectList;
	private Combo directionCombo;
	private Spin durationSpin;
	private Check previewCheck;
	/**
	 * Maps each panel control to its updater. The LinkedHashMap keeps refresh running them in the
	 * order add registered them.
	 */
	private final Map<IControl, HslIsEnabled> updaters = new LinkedHashMap<>();
	private final TransitionActor actor = new TransitionActor();

	/** A line of text among the controls. */
	private static class Label extends Control {
		/**
		 * The constructor calls getNativeWidget, which creates the TextView on first use, so the
		 * text can be set at once.
		 */
		Label(Context context, ISkin skin, String text) {
			super(context, skin, null);
			getNativeWidget().setText(text);
		}

		@Override
		public TextView getNativeWidget() {
			// The TextView is created lazily. Its padding is in pixels: 16 above and 4 below.
			if (nativeWidget == null) {
				nativeWidget = new TextView(getViewContext());
				nativeWidget.setPadding(0, 16, 0, 4);
			}
			return (TextView) nativeWidget;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.hshow_title);
		FrameEngine engine = FrameEngine.getInstance();
		engine.setFrame(this);
		// Only the actor's six command names are registered with the engine. slide_select and
		// transition_panel are handled directly in doActor.
		for (String name : actor.getCmdActorMap().keySet()) {
			engine.getCommandManager().add(new Command(name));
		}

		// The count comes from the "slides" extra and is 3 when the extra is absent. Each slide
		// starts as {0, 0, 0}, the NONE effect with no duration.
		slides = new int[getIntent().getIntExtra("slides", 3)][];
		for (int i = 0; i < slides.length; i++) {
			slides[i] = new int[] {0, 0, 0};
		}
		// With "slides" set to 0 the array is empty and current is -1, so the first-slide extras
		// are skipped and nothing can be set.
		current = slides.length > 0 ? 0 : -1;
		if (current == 0) {
			slides[0] = new int[] {getIntent().getIntExtra("effect", 0), getIntent().getIntExtra("direction", 0), getIntent().getIntExtra("duration", 0)};
		}

		ISkin skin = new DefaultSkin(this);
		navigation = new WorkspaceNavigation(this, skin);
		navigation.setOnNavigationCloseListener(this);
		navigation.setWorkspaceItemPanel(buildWorkspace(skin));
		// The panel is built before openTransitionPanel runs, because that method pushes the panel
		// and refreshes every control registered here.
		transitionPanel = buildTransitionPanel(skin);
		setContentView(navigation.getControl().getNativeWidget());
		openTransitionPanel();
	}

	private LinearPanel buildWorkspace(ISkin skin) {
		LinearPanel workspace = new LinearPanel(this, skin);
		workspace.setVert(true);
		workspace.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		workspace.setControlPadding(24, 24, 24, 24);
		slideView = new Button(this, skin, null);
		slideView.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		slideView.setControlHeight(320);
		workspace.add(slideView);
		LinearPanel row = new LinearPanel(this, skin);
		// There is one numbered button per slide, and all of them share CMD_SLIDE. doActor tells
		// them apart by their position in slideButtons, which matches the slide index.
		for (int i = 0; i < slides.length; i++) {
			Button button = new Button(this, skin, CMD_SLIDE);
			button.setCaption(String.valueOf(i + 1));
			button.setControlListener(this);
			slideButtons.add(button);
			row.add(button);
		}
		transitionButton = new Button(this, skin, CMD_PANEL);
		transitionButton.setCaption(getString(R.string.hshow_transition));
		transitionButton.setControlListener(this);
		row.add(transitionButton);
		workspace.add(row);
		return workspace;
	}

	private LinearPanel buildTransitionPanel(ISkin skin) {
		TransitionWSActor ws = new TransitionWSActor();
		LinearPanel panel = new LinearPanel(this, skin);
		panel.setVert(true);
		panel.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		panel.setControlPadding(24, 8, 24, 24);

		effectList = new List(this, skin, CMD_EFFECT);
		for (String name : getResources().getStringArray(R.array.hshow_transition_effects)) {
			effectList.addItem(name);
		}
		effectList.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// Converts 120 density-independent pixels to pixels; for example, 240 at density 2.
		effectList.setControlHeight(Math.round(120 * getResources().getDisplayMetrics().density));
		add(panel, effectList, ws.new TransitionListUpdater());

		panel.add(new Label(this, skin, getString(R.string.hshow_direction)));
		directionCombo = new Combo(this, skin, CMD_DIRECTION);
		add(panel, directionCombo, ws.new TransitionDirComboUpdater());

		panel.add(new Label(this, skin, getString(R.string.hshow_duration)));
		durationSpin = new Spin(this, skin, CMD_DURATION);
		// The value is in seconds, from 0 to 60 in quarter steps. modifySet turns it into
		// milliseconds.
		durationSpin.setRange(0, 60, 0.25);
		add(panel, durationSpin, ws.new TransitionDurSpinUpdater());

		previewCheck = new Check(this, skin, CMD_PREVIEW);
		previewCheck.setCaption(getString(R.string.hshow_preview));
		add(panel, previewCheck, ws.new TransitionPreviewCheckUpdater());

		LinearPanel buttons = new LinearPanel(this, skin);
		Button play = new Button(this, skin, CMD_PLAY);
		play.setCaption(getString(R.string.hshow_play));
		add(buttons, play, ws.new TransitionPlayButtonUpdater());
		Button applyAll = new Button(this, skin, CMD_APPLY_ALL);
		applyAll.setCaption(getString(R.string.hshow_apply_all));
		add(buttons, applyAll, ws.new TransitionApplyAllButtonUpdater());
		panel.add(buttons);
		return panel;
	}

	/**
	 * Each panel control gets this activity as its listener and gets an updater, so refresh can
	 * redraw it after each command.
	 */
	private void add(LinearPanel panel, Control control, HslIsEnabled updater) {
		control.setControlListener(this);
		panel.add(control);
		updaters.put(control, updater);
	}

	private void openTransitionPanel() {
		// Pushes the panel as a navigation page, then refreshes so its controls show the current
		// slide from the start.
		navigation.pushNavigate(transitionButton, transitionPanel, getString(R.string.hshow_transition), null, null);
		transitionButton.setFocus(true);
		refresh();
	}

	@Override
	public void onCloseNavigation() {
		// Clears the focus that openTransitionPanel set when the panel page closes.
		transitionButton.setFocus(false);
	}

	@Override
	public void onBackPressed() {
		// Back closes the open navigation page first; only when no page is open does it leave the
		// activity.
		if (navigation.isActive()) {
			navigation.popNavigate();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void doActor(String cmd, IControl control) {
		// The panel button opens the panel only when it is not already among the navigation pages.
		// It returns without calling refresh, because openTransitionPanel already refreshes.
		if (CMD_PANEL.equals(cmd)) {
			if (!navigation.isExistNavigate(transitionPanel)) {
				openTransitionPanel();
			}
			return;
		}
		if (CMD_SLIDE.equals(cmd)) {
			// The slide buttons were added in slide order, so the button's index is the slide
			// index.
			current = slideButtons.indexOf(control);
		} else {
			// Every other command goes to the actor, and the refresh below then shows whatever it
			// changed.
			actor.run(control);
		}
		refresh();
	}

	/** Refreshes every panel control through its updater, and the slide shown. */
	public void refresh() {
		// Runs each updater on its control in registration order.
		for (Map.Entry<IControl, HslIsEnabled> entry : updaters.entrySet()) {
			entry.getValue().updateUI(entry.getKey());
		}
		for (int i = 0; i < slideButtons.size(); i++) {
			slideButtons.get(i).setFocus(i == current);
		}
		// Shows the current slide's number, its effect name and its duration in seconds, or a
		// no-slide text when current is -1.
		if (isTransitionEnable()) {
			int index = HslTransitionHShowDef.indexOfEffectType(slides[current][0]);
			// An effect type the editor does not offer falls back to the name at RANDOM's index.
			// For example, type 100 gives index -1, so the name at index 12 is shown.
			String effect = getResources().getStringArray(R.array.hshow_transition_effects)[index < 0 ? HslTransitionHShowDef.indexOfEffectType(12) : index];
			// The duration is stored in ms and shown in seconds; for example, 1500 becomes 1.5.
			slideView.setCaption(getString(R.string.hshow_slide, current + 1, effect, slides[current][2] / 1000.0));
		} else {
			slideView.setCaption(getString(R.string.hshow_no_slide));
		}
	}

	/** Whether there is a current slide whose transition can be set. */
	public boolean isTransitionEnable() {
		// This is false only when there are no slides, since otherwise current stays at 0 or at a
		// button index.
		return current >= 0;
	}

	/** The current slide's transition: effect type, direction value, duration in ms. */
	public int[] getTransitionInfo() {
		// Returns a copy, so editing the returned array leaves the slide unchanged until the array
		// is stored back, as execute does.
		return slides[current].clone();
	}

	public boolean isCheckTransitionPreview() {
		return preview;
	}

	public CmdActor getActor() {
		return actor;
	}

	/** Plays the current slide's transition on the slide shown. */
	private void playTransition() {
		// Fades the slide view in from transparent over the current slide's duration in ms.
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(slides[current][2]);
		slideView.startAnimation(animation);
	}

	/** Carries out the transition panel's commands on the current slide. */
	private class TransitionActor extends CmdActor {
		/**
		 * These are the action ids for the six commands. getCmdActorMap maps each command name to
		 * one of them, and execute branches on mAid.
		 */
		private static final int AID_EFFECT = 1, AID_DIRECTION = 2, AID_DURATION = 3, AID_PREVIEW = 4, AID_PLAY = 5, AID_APPLY_ALL = 6;
		private final Map<String, Integer> map = new HashMap<>();

		TransitionActor() {
			map.put(CMD_EFFECT, AID_EFFECT);
			map.put(CMD_DIRECTION, AID_DIRECTION);
			map.put(CMD_DURATION, AID_DURATION);
			map.put(CMD_PREVIEW, AID_PREVIEW);
			map.put(CMD_PLAY, AID_PLAY);
			map.put(CMD_APPLY_ALL, AID_APPLY_ALL);
		}

		@Override
		public Map<String, Integer> getCmdActorMap() {
			return map;
		}

		@Override
		protected boolean init() {
			// Reports whether a slide is current, which is the same test that enables the panel
			// controls.
			return isTransitionEnable();
		}

		@Override
		public HncParameterSet getDefault() {
			HncParameterSet set = new HncParameterSet();
			// Puts a copy of the current slide's transition into the set, along with the stored
			// preview flag. execute reads the preview flag back for every command except play and
			// apply-all.
			set.setItem("transition", getTransitionInfo());
			set.setItem("preview", preview);
			return set;
		}

		@Override
		protected void modifySet(Context context, Command command, IControl control, HncParameterSet parameter) {
			int[] info = (int[]) parameter.getItem("transition");
			// Picking an effect resets direction and duration to that effect's defaults. The list
			// position is the UIDefaultSet ordinal; for example, index 2 gives PUSH, which sets
			// {2, 2, 1000}.
			if (control == effectList && effectList.getSelectedIndex() >= 0) {
				HslTransitionHShowDef.UIDefaultSet set = HslTransitionHShowDef.UIDefaultSet.values()[effectList.getSelectedIndex()];
				info[0] = set.effectType;
				info[1] = set.direction;
				info[2] = set.duration;
			} else if (control == directionCombo && directionCombo.getSelectedIndex() >= 0) {
				// Type 100 is read as 12 (RANDOM), whose directionType 0 allows only direction 0.
				// For WIPE (type 3), directionType 2 gives {32, 16, 128, 64}: combo item 2 stores
				// 128, and an index past the end is clamped to the last value, 64.
				int index = HslTransitionHShowDef.indexOfEffectType(info[0] == 100 ? 12 : info[0]);
				int[] values = HslTransitionHShowDef.DIRECTION_VALUES[HslTransitionHShowDef.UIDefaultSet.values()[index].directionType];
				info[1] = values[Math.min(directionCombo.getSelectedIndex(), values.length - 1)];
			} else if (control == durationSpin) {
				// Converts seconds to ms with rounding; for example, 1.25 becomes 1250.
				info[2] = (int) Math.round(durationSpin.getCur() * 1000);
			} else if (control == previewCheck) {
				// Only the preview flag changes here; the transition array goes back unchanged.
				parameter.setItem("preview", previewCheck.getControlChecked() == Check.CHECKED);
			}
		}

		@Override
		public boolean execute(HncParameterSet parameter) {
			int[] info = (int[]) parameter.getItem("transition");
			// Play only animates the slide view; no slide data changes.
			if (mAid == AID_PLAY) {
				playTransition();
			} else if (mAid == AID_APPLY_ALL) {
				// Each slide gets its own copy, so later edits to one slide do not change the
				// others.
				for (int i = 0; i < slides.length; i++) {
					slides[i] = info.clone();
				}
			} else {
				// The effect, direction, duration and preview commands store the edited array on
				// the current slide and keep the preview flag. Choosing an effect while preview is
				// on plays it right away.
				slides[current] = info;
				preview = (Boolean) parameter.getItem("preview");
				if (mAid == AID_EFFECT && preview) {
					playTransition();
				}
			}
			return true;
		}
	}
}
