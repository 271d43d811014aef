/*
 * A control that holds other controls, in the order they were added; their native widgets are the
 * children of host(), the container's own widget unless a subclass wraps them in another.
 */
package com.lordedor.androidpc.common.control.container;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lordedor.androidpc.common.control.Control;
import com.lordedor.androidpc.common.control.IControl;
import com.lordedor.androidpc.common.control.skin.ISkin;

import java.util.ArrayList;

public abstract class Container extends Control {
	private final ArrayList<IControl> children = new ArrayList<>();

	protected Container(Context context, ISkin skin) {
		super(context, skin, null);
	}

	protected ViewGroup host() {
		return (ViewGroup) getNativeWidget();
	}

	public void add(IControl control) {
		children.add(control);
		View child = control.getNativeWidget();
		if (child.getParent() != null) {
			((ViewGroup) child.getParent()).removeView(child);
		}
		host().addView(child);
	}

	public int getCount() {
		return children.size();
	}

	public IControl getAt(int index) {
		return index >= 0 && index < children.size() ? children.get(index) : null;
	}

	public void detach(IControl control) {
		if (children.remove(control)) {
			host().removeView(control.getNativeWidget());
		}
	}

	public void detachAll() {
		children.clear();
		host().removeAllViews();
	}

	/** Destroys the controls still attached, then detaches them. */
	@Override
	public void destroy() {
		for (IControl child : new ArrayList<>(children)) {
			if (child instanceof Control) {
				((Control) child).destroy();
			}
		}
		detachAll();
		super.destroy();
	}
}
