/*
 * Declares the callbacks through which controls reach the frame that hosts them. These cover
 * toolbox and menu-bar notifications, creating and showing popups and dialogs, and resource and
 * locale lookups. They also cover frame geometry and mode queries, workspace and
 * workspace-navigation handling, live preview, and resize animation hooks. Every method is a
 * request or query that the frame-side implementation answers, so controls need no other route to
 * the hosting frame.
 */
package com.lordedor.androidpc.common.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import com.lordedor.androidpc.common.control.container.Container;
import com.lordedor.androidpc.common.control.container.Dialog;
import com.lordedor.androidpc.common.control.container.Frame;
import com.lordedor.androidpc.common.control.container.Popup;
import com.lordedor.androidpc.common.control.container.WorkspaceNavigation;
import com.lordedor.androidpc.common.control.data.Attribute;
import com.lordedor.androidpc.common.control.data.Point;
import com.lordedor.androidpc.common.control.data.Size;
import com.lordedor.androidpc.common.control.widget.Button;
import com.lordedor.androidpc.common.control.widget.DataSource;
import com.lordedor.androidpc.common.control.widget.Edit;
import com.lordedor.androidpc.common.control.widget.IPopupListener;

import java.util.Locale;

public interface IFrameListener {	
	//Control Notification/Status Listener
	void changeToolBox(IControl control);
	void changeToolBoxOnly(IControl control);
	void onSearchText(String text);
	void onPrevToolBox();
	void onNextToolBox();
	void changeMenuBarLayout();
	void changeConfigLocale(Locale locale);
	void resetMnemonicEvent();
	//Control Life Listener
	void createChildContainer(Container child);
	void createChildControl(IControl child);
	void createChild(Popup child);
	void createChild(Dialog child);
	boolean existPopup();
	boolean existDialog();
	boolean showPopupByHover(IControl control, IPopupListener listener, boolean isHover);	
	boolean showPopup(IControl control, IPopupListener listener);
	/**
	 * Unlike showPopup, which reports only a boolean, this returns a Popup, so keyboard callers
	 * can keep working with the popup afterwards.
	 */
	Popup showPopupByKeyboard(IControl control, IPopupListener listener);
	boolean onKeyboardSupport(IView view, int keyCode, KeyEvent event);
	boolean checkFileMenu(Button button);
	void onShowFrameKeyBoard(boolean isShow);
	void unselectMenuBarButton();
	void setHoldClosePopup(boolean isHold);
	//Control Connection function
	Locale getCurrentLocale();
	/**
	 * Resource lookups take the caller's Context along with the resource id, so an implementation
	 * resolves them against that context.
	 */
	Bitmap getBitmapById(Context ctx, int resId);
	String getStringById(Context ctx, int resId);	
	//Frame Control Access function
	Attribute.FrameMode getFrameMode();
	Attribute.FrameType getFrameType();
	Point getFrameRootViewAbsolutePoint();
	Point getFrameAbsolutePoint();	
	Size getFrameAbsoluteSize();
	int getConfigKeyboardState();
	boolean isShownSoftKeyboard();
	boolean isEditorMode();
	boolean isViewerMode();
	boolean isPenHoveringIconLabel();
	boolean isMouseHoveringIconLabel();
	boolean isSystemHoverIconLabel();
	boolean isTalkBackEnabled();
	String getMessageBoxTitle(Context ctx, String text);
	boolean isMultiWindow();
	void setReservedRequestFocusForDialog(View v);
	void setCurrentFrame(Frame frame);
	void closeActivity();
	
	Popup getLastPopup(IControl target);
	Popup getParentPopup(IControl target);
	void closeLastPopup();
	void closePopup();
	void closePopup(Popup control);
	void closePopupByScroll(Point pointScreen, IControl target);
	
	void closeWorkspace();
	void closeFileMenu();	
	int changeWorkspace(IControl control, boolean ignoreNotify);
	void foldingWorkspace(boolean isFold);

	int maxFrameBottomPosition();
	
	boolean onChangeValue(IControl control);
	
	void notifyWorkspaceState();
	
	void requestClearFocusFromFrame();
	/**
	 * The CommitTextState argument tells the frame which of two events led to the request, so a
	 * window focus change and a touch on the frame container can be handled differently.
	 */
	void requestCommitText(CommitTextState state);
	public enum CommitTextState {
		WindowFocusChanged, FrameContainerTouched
	}
	
	void showWorkspace(boolean show);
	void showToolBox(boolean show);
	void showToolBar(boolean show);
	
	void notifyEditFocusedState(Edit edittext, boolean focused);
	
	void setWillChangeLayout();
	void showStatusBar(boolean show);
	
	boolean getLivePreviewEnabled();
	void reflectDataSourceImage(DataSource dataSource, Attribute.ContainerType containerType);

	boolean doPreview(LivePreviewData livePreviewData);

	void closeWorkspaceNavigation();

	void closeLastWorkspaceNavigation();

	/**
	 * Its parameters mirror WorkspaceNavigation.pushNavigate's anchor, control, title and close
	 * listener, so an implementation can forward them there; that method returns false when the
	 * control is null.
	 */
	boolean requestWorkspaceNavigation(IControl src, IControl target, String title, WorkspaceNavigation.IWorkspaceNavigationListener workspaceNavigationCloseListener);

	boolean onPreview(LivePreviewData livePreviewData);

	boolean doPreCommand(String command, IControl control);
	
	/**
	 * These three calls form one sequence that shares the same duration: start with the width and
	 * height ratios, then progress updates, then stop.
	 */
	void onStartAnimation(int animationDuration, Size widthRatio, Size heightRatio);
	void onGoingAnimation(int animationDuration, float progress);
	void onStopAnimation(int animationDuration);
	
}
