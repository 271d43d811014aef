/*
 * Maintains a stack of navigation pages laid over a workspace panel, with a back button that walks
 * back through the stack. navigationBase holds the workspace item panel and a NavigatePanel that
 * is built on the first pushNavigate. pushNavigate wraps each control in a NavigationPage, stacks
 * it, and slides and fades the panel in on the first push. popNavigate, reached directly or
 * through the back button's doActor callback, removes the top page. When only one page remains, it
 * instead notifies the close listener and animates out, clearing every page when the animation
 * ends.
 */
package com.lordedor.androidpc.common.control.container;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.lordedor.androidpc.common.control.IControl;
import com.lordedor.androidpc.common.control.IControlListener;
import com.lordedor.androidpc.common.control.IFrameListener;
import com.lordedor.androidpc.common.control.R;
import com.lordedor.androidpc.common.control.data.Attribute;
import com.lordedor.androidpc.common.control.panel.FramePanel;
import com.lordedor.androidpc.common.control.panel.LinearPanel;
import com.lordedor.androidpc.common.control.panel.VertScrollPanel;
import com.lordedor.androidpc.common.control.skin.ISkin;
import com.lordedor.androidpc.common.control.skin.SizeInfo;
import com.lordedor.androidpc.common.control.util.LayoutDirectionUtil;
import com.lordedor.androidpc.common.control.util.RTLUtils;
import com.lordedor.androidpc.common.control.widget.Button;
import com.lordedor.androidpc.common.control.widget.ListContainer;

public class WorkspaceNavigation implements IControlListener {
	/**
	 * Page count at the bottom of the stack. Reaching it on push starts the show animation, and
	 * popping at it closes the whole navigation instead of removing one page.
	 */
	private static final int NAVIGATION_SHOWPAGE_MIN = 1;
	
	private static final int                 NAVIGATION_ANIMATION_DURATION          = 150;
	/**
	 * Fraction of the base panel's measured width used as the slide distance; an 800-pixel-wide
	 * base slides 120 pixels, or -120 in right-to-left layouts.
	 */
	private static final float               NAVIGATION_ANIMATION_TRANSLATE_RATIO   = 0.15f;
	private FramePanel                       navigationBase;
	private NavigatePanel                    navigationPanel;
	/**
	 * Told when popNavigate closes the last page; popNavigate calls it without a null check, so it
	 * must be set before a single-page stack can be popped.
	 */
	private INavigationCloseListener         navigationCloseListener;
	/**
	 * True from the start of the hide animation until its end clears the pages.
	 */
	private boolean                          hiding;
	
	/**
	 * Per-page listener whose onClose runs whenever that page is removed, whether it is popped
	 * alone or cleared with the rest.
	 */
	public interface IWorkspaceNavigationListener {
		void onClose();
	}
	
	public interface INavigationCloseListener {	
		void onCloseNavigation();	
	}
	
	/**
	 * Only the base panel exists after construction; the navigation panel appears on the first
	 * pushNavigate, so most methods first check it for null.
	 */
	public WorkspaceNavigation(Context context, ISkin skin){
		navigationBase = new FramePanel(context, skin);
		navigationBase.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		navigationBase.setControlHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		navigationBase.setBackgroundColor(skin.getWorkspaceBackgroundColor());
	}
	
	/**
	 * Nulling both fields makes later isActive, popNavigate and close calls return early instead
	 * of touching destroyed panels.
	 */
	public void destroy() {
		if(navigationBase != null) {
			navigationBase.destroy();
			navigationBase = null;
		}
		
		if(navigationPanel != null) {
			navigationPanel.destroy();
			navigationPanel = null;
		}
	}
	
	@Override
	public void doActor(String cmd, IControl control) {
		if(control instanceof Button) {
			Button button = (Button)control;
			
			popNavigate();
			
			button.setState(Button.STATE_NORMAL);
			button.setFocus(false);
			button.invalidate();
		}
	}
	
	public IControl getControl() {
		return navigationBase;
	}	
	
	public void setOnNavigationCloseListener(INavigationCloseListener listener){
		navigationCloseListener = listener;
	}
	
	public void setWorkspaceItemPanel(IControl control) {
		navigationBase.add(control);
	}
	
	/**
	 * Returns false only when control is null. The title becomes the back button's caption, the
	 * anchor is kept for isExistNavigate lookups, and the listener runs when the page is removed.
	 */
	public boolean pushNavigate(final IControl anchor, final IControl control, final String title, final IFrameListener frame, final WorkspaceNavigation.IWorkspaceNavigationListener listener) {
		if ( control == null ) {
			return false;
		}
		
		// Built once and kept for later pushes; removing every page hides it but does not discard
		// it.
		if ( navigationPanel == null ) {
			navigationPanel = new NavigatePanel(navigationBase.getViewContext(), navigationBase.getSkin(), this, frame);
			navigationPanel.setFrameListener(frame);
			navigationPanel.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			navigationPanel.setControlHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			navigationBase.add(navigationPanel);
		}
		
		// A push during the hide animation clears the closing pages now; the show animation it
		// then starts replaces the hide, whose end would otherwise clear the new page too.
		if ( hiding ) {
			hiding = false;
			navigationPanel.popAllPage();
		}
		
		// A ListContainer anchor that reports other controls marks the page as not approved for
		// closing; any other anchor, including null, leaves it approved, and
		// isApprovedCloseNavigate reads this flag from the top page.
		boolean approved = true;
		ListContainer listContainer = null;
		if(anchor instanceof ListContainer) 
		{
			listContainer = (ListContainer)anchor;
			approved = !listContainer.getHasOtherControl();
		}
		
		NavigationPage page = new NavigationPage(navigationBase.getViewContext(), navigationBase.getSkin(), anchor, control);
		page.setCaption(title);
		page.setApprovedClose(approved);
		page.setListener(listener);
		navigationPanel.pushPage(page);
		page.updateView(0);
		
		// Pushes made while pages are already showing only change the top page; only the push that
		// brings the count to one animates the panel in.
		if ( navigationPanel.getPageCount() == NAVIGATION_SHOWPAGE_MIN ) {
			actionShowAnimation();
		}
		return true;
	}
	
	/**
	 * Returns false when no page is showing. With three pages it drops the third and shows the
	 * second's caption, returning popPage's result. With exactly one page it notifies the close
	 * listener, starts the hide animation (whose end clears the page) and returns true.
	 */
	public boolean popNavigate() {
		boolean ret = false;
		
		if ( navigationPanel == null ) {
			return ret;
		} else if ( !navigationPanel.isActive() ) {
			return ret;
		}
		
		if ( NAVIGATION_SHOWPAGE_MIN < navigationPanel.getPageCount() ) {
			ret = navigationPanel.popPage();
		} else {
			navigationCloseListener.onCloseNavigation();
			actionHideAnimation();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * With animation, pages are cleared only when the hide animation ends, so isActive stays true
	 * until then; without it they are cleared and the panel hidden at once. Unlike popNavigate,
	 * the close listener is never notified here.
	 */
	public void close(boolean useAnimation) {
		if ( navigationPanel == null ) {
			return;
		} else if ( !navigationPanel.isActive() ) {
			return;
		}
		
		if ( useAnimation ) {
			actionHideAnimation();
		} else {
			navigationPanel.popAllPage();
			navigationPanel.setControlVisible(View.GONE);
		}
	}
	
	public boolean isActive() {
		if(navigationPanel == null)
			return false;
		
		return navigationPanel.isActive();
	}
	
	/**
	 * The isActive check guarantees a top page exists before NavigatePanel.isApprovedClose reads
	 * its approval flag.
	 */
	public boolean isApprovedCloseNavigate() {
		if ( !isActive() ) {
			return false;
		}
		
		return navigationPanel.isApprovedClose();
	}
	
	public boolean isExistNavigate(IControl control) {
		if ( navigationPanel != null ) {
			return navigationPanel.isExistNavigate(control);
		}
		
		return false;
	}
	
	/**
	 * Margin and orientation calls do nothing before the first push, and getMarginTop reports 0
	 * until then.
	 */
	public void setMarginTop(int top) {
		if ( navigationPanel != null ) {
			navigationPanel.setControlMargin(0, top, 0, 0);
		}
	}
	
	public int getMarginTop() {
		if ( navigationPanel != null ) {
			return navigationPanel.getControlMarginTop();
		}
		
		return 0;
	}
	
	public void updateView(int orientation) {
		if(navigationPanel != null)
			navigationPanel.updateView(orientation);
	}
	
	/**
	 * The panel starts offset to the right (left in right-to-left layouts) and slides into place
	 * over 150 ms while fading in. It is made visible only when the animation starts, so it never
	 * appears before sliding.
	 */
	private void actionShowAnimation() {
		Context ctx = navigationBase.getViewContext();
		
		int toXDelta = (int)((navigationBase.getMeasuredWidth())*NAVIGATION_ANIMATION_TRANSLATE_RATIO);
		if ( RTLUtils.isRTLLayout(ctx) ) {
			toXDelta *= -1;
		}
		Animation slideAnimation = new TranslateAnimation(toXDelta, 0, 0, 0);
		slideAnimation.setDuration(NAVIGATION_ANIMATION_DURATION);
		slideAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				navigationPanel.setControlVisible(View.VISIBLE);	
			}
			
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) { }
		});
		
		Animation alphaAnimation = new AlphaAnimation( 0.0f, 1.0f);
		alphaAnimation.setDuration(NAVIGATION_ANIMATION_DURATION);
		
		alphaAnimation.setInterpolator(AnimationUtils.loadInterpolator(navigationBase.getViewContext(), android.R.anim.accelerate_interpolator));
		
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(slideAnimation);
		animationSet.addAnimation(alphaAnimation);
		
		navigationPanel.startAnimation(animationSet);
	}
	
	/**
	 * Slides the panel out to the same offset while fading it out. Pages are removed, their
	 * listeners told and the panel hidden only when the animation ends, so the navigation counts
	 * as active until then.
	 */
	private void actionHideAnimation() {
		Context ctx = navigationBase.getViewContext();
		
		int toXDelta = (int)((navigationBase.getMeasuredWidth())*NAVIGATION_ANIMATION_TRANSLATE_RATIO);
		if ( RTLUtils.isRTLLayout(ctx) ) {
			toXDelta *= -1;
		}		
		Animation slideAnimation = new TranslateAnimation( 0, toXDelta, 0, 0);
		slideAnimation.setDuration(NAVIGATION_ANIMATION_DURATION);
		slideAnimation.setInterpolator(AnimationUtils.loadInterpolator(ctx, android.R.anim.decelerate_interpolator));
		
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				hiding = false;
				navigationPanel.popAllPage();
				navigationPanel.setControlVisible(View.GONE);	
			}
		});

		Animation alphaAnimation = new AlphaAnimation( 1.0f, 0.0f);
		alphaAnimation.setDuration(NAVIGATION_ANIMATION_DURATION);
		
		alphaAnimation.setInterpolator(AnimationUtils.loadInterpolator(navigationBase.getViewContext(), android.R.anim.accelerate_interpolator));
		
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(slideAnimation);
		animationSet.addAnimation(alphaAnimation);
		
		hiding = true;
		navigationPanel.startAnimation(animationSet);
	}

	/**
	 * One stacked page: the supplied control inside a vertical scroll panel, plus the anchor,
	 * caption, close approval and listener that pushNavigate assigns.
	 */
	class NavigationPage extends LinearPanel {
		private IControl anchor;
		private VertScrollPanel vertScroll;
		private boolean approvedClose;
		private String caption;
		private IWorkspaceNavigationListener listener = null;
		
		public NavigationPage(Context ctx, ISkin skin, IControl anchor, IControl control) {
			super(ctx, skin);
			
			this.anchor = anchor;
			// Pages start approved for closing; pushNavigate clears this only for a ListContainer
			// anchor that has other controls.
			approvedClose = true;
			
			setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setControlHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			setBackgroundColor(skin.getWorkspaceNavigateBackgroundColor());
			
			vertScroll = new VertScrollPanel(ctx, skin);
			vertScroll.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			vertScroll.setControlHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			vertScroll.add(control);
			vertScroll.setTransmitTouchEvent(false);
			
			add(vertScroll);
		}
		
		@Override
		public void destroy() {
			// Drops the anchor and listener, then detaches and destroys the scroll panel; after
			// this getPageControl returns null.
			anchor = null;
			listener = null;

			if(vertScroll != null) {
				vertScroll.detachAll();
				vertScroll.destroy();
				vertScroll = null;
			}

			super.destroy();
		}
		/**
		* Consumes hover and touch events so they do not reach the controls beneath the page.
		*/
		@Override
		public ViewGroup getNativeWidget() {
			if(nativeWidget == null) {
				nativeWidget = new LinearPanelImpl(getViewContext(), this) {
					@Override public boolean onHoverEvent(MotionEvent event) { return true; }
					@Override public boolean onTouchEvent(MotionEvent event) { return true; }
				};
			}
			return (ViewGroup)nativeWidget;
		}
		
		public IControl getAnchor() { 
			return anchor;
		}
		
		/**
		 * The wrapped control is the scroll panel's only child, added in the constructor.
		 */
		public IControl getPageControl() { 
			if ( vertScroll != null ) {
				return vertScroll.getAt(0); 
			}

			return null;
		}
		
		public void setCaption(String caption){
			this.caption = caption;
		}
		
		public String getCaption(){
			return caption;
		}
		
		public void setApprovedClose(boolean approved){
			approvedClose = approved;
		}
		
		public boolean isApprovedClose(){
			return approvedClose;
		}
		
		public void setListener(IWorkspaceNavigationListener listener) {
			this.listener = listener;
		}
		
		public IWorkspaceNavigationListener getListener() {
			return listener;
		}
	}
	
	/**
	 * Visible part of the navigation: an event-swallowing background under a vertical layout. That
	 * layout holds a title bar with the back button and a frame panel of pages, where the last
	 * page added is the top one.
	 */
	class NavigatePanel extends FramePanel {
		private LinearPanel navigatePageBackground;
		private LinearPanel titlePanel;
		private BackButton backButton;
		private FramePanel navigationPagePanel;
		private LinearPanel navigatePageLayout;
		
		public NavigatePanel(Context ctx, ISkin skin, IControlListener listener, IFrameListener frame) {
			super(ctx, skin);
			
			setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setControlHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			
			// This runs before backButton exists, which is why the override checks for null; the
			// button receives the frame listener separately below.
			setFrameListener(frame);
			
			navigatePageBackground = new LinearPanel(ctx, skin) {
				/**
				* Consumes hover and touch events so they do not reach the controls beneath the panel.
				*/
				@Override
				public ViewGroup getNativeWidget() {
					if(nativeWidget == null) {
						nativeWidget = new LinearPanelImpl(getViewContext(), this) {
							@Override public boolean onHoverEvent(MotionEvent event) { return true; }
							@Override public boolean onTouchEvent(MotionEvent event) { return true; }
						};
					}
					return (ViewGroup)nativeWidget;
				}
			};
			navigatePageBackground.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			navigatePageBackground.setControlHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			navigatePageBackground.setBackgroundColor(skin.getWorkspaceNavigateBackgroundColor());
			
			titlePanel = new LinearPanel(ctx, skin) {
				@Override
				public void draw(Canvas canvas) {
					if ( getSkin() == null ) {
						return;
					} else if ( canvas == null ) {
						return;
					}
					
					getSkin().drawWorkspaceNavigationHeadPanel(this, canvas);
				}
			};
			titlePanel.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);			
			titlePanel.setControlHeight(ViewGroup.LayoutParams.WRAP_CONTENT);			
			titlePanel.setControlPadding(0, 0, 0, getSkin().getSize(SizeInfo.Type.WorkspaceBorderThickness));
			titlePanel.setWillNotDraw(false);
			
			backButton = new BackButton(ctx, skin);
			backButton.setFrameListener(getFrameListener());
			// The back button reports clicks to the listener passed in, the enclosing
			// WorkspaceNavigation, whose doActor pops a page.
			backButton.setControlListener(listener);
			backButton.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			backButton.setVisibleBorder(false);
			titlePanel.add(backButton);
			
			navigationPagePanel = new FramePanel(ctx, skin);
			navigationPagePanel.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			navigationPagePanel.setControlHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			
			navigatePageLayout = new LinearPanel(ctx, skin);
			navigatePageLayout.setControlWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			navigatePageLayout.setControlHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			navigatePageLayout.setVert(true);
			navigatePageLayout.add(titlePanel);
			navigatePageLayout.add(navigationPagePanel);
			
			add(navigatePageBackground);
			add(navigatePageLayout);
		}
		
		@Override
		public void destroy() {
			if(navigatePageBackground != null) {
				navigatePageBackground.destroy();
				navigatePageBackground = null;
			}
			
			if(backButton != null) {
				backButton.destroy();
				backButton = null;
			}
			
			if(navigationPagePanel != null) {
				navigationPagePanel.destroy();
				navigationPagePanel = null;
			}
			
			if(navigatePageLayout != null) {
				navigatePageLayout.destroy();
				navigatePageLayout = null;
			}
			
			super.destroy();
		}
		
		@Override
		public void setFrameListener(IFrameListener frame) {
			super.setFrameListener(frame);
			
			if(backButton != null) {
				backButton.setFrameListener(frame);
			}
		}
		
		/**
		 * Adds the page on top of the stack and shows its caption on the back button.
		 */
		public void pushPage(NavigationPage page) {
			if ( (navigationPagePanel == null) && (page == null) ) {
				return;
			}
			
			navigationPagePanel.add(page);
			backButton.setCaption(page.getCaption());
		}
		
		/**
		 * Removes the last child: it detaches the page, runs the page listener's onClose, destroys
		 * it, then copies the new top page's caption, if any, to the back button. Returns false
		 * when there is no page to remove.
		 */
		public boolean popPage() {
			final int count;
			int target = 0;
			NavigationPage page = null;
			
			if(navigationPagePanel == null)
				return false;
			
			count = navigationPagePanel.getCount();		
			if ( NAVIGATION_SHOWPAGE_MIN <= count ) {
				target = count-1;
				page = (NavigationPage)navigationPagePanel.getAt(target);
				if ( page != null ) {
					navigationPagePanel.detach(page);
					
					if ( page.getListener() != null ) {
						page.getListener().onClose();
					}
					
					page.destroy();
					
					int topIndex = navigationPagePanel.getCount()-1;
					if ( topIndex >= 0 ) {
						page = (NavigationPage)navigationPagePanel.getAt(topIndex);
						backButton.setCaption(page.getCaption());
					}					
					return true;
				}
			}
			return false;
		}
		
		/**
		 * The size is read first, and pages stay attached while each listener is notified and each
		 * page destroyed, so indices stay stable; all pages are detached together afterwards.
		 */
		public void popAllPage() {
			if ( navigationPagePanel == null ) {
				return;
			}
			
			final int size = navigationPagePanel.getCount();
			for(int i=0; i<size; i++) {
				NavigationPage page = (NavigationPage)navigationPagePanel.getAt(i);
				if ( page.getListener() != null ) {
					page.getListener().onClose();
				}
				page.destroy();
			}
			
			navigationPagePanel.detachAll();
		}
		
		/**
		 * Assumes at least one page; it is reached only through isApprovedCloseNavigate, which
		 * checks isActive first.
		 */
		public boolean isApprovedClose() {
			int topIndex = navigationPagePanel.getCount()-1;
			NavigationPage page = (NavigationPage)navigationPagePanel.getAt(topIndex);
			
			return page.isApprovedClose();
		}
		
		public int getPageCount() {
			if ( navigationPagePanel != null ) {
				return navigationPagePanel.getCount();
			}
			
			return 0;
		}
		
		/**
		 * Active means at least one page is stacked; popNavigate, close and
		 * isApprovedCloseNavigate all test this first.
		 */
		public boolean isActive() {
			if(navigationPagePanel == null)
				return false;
			
			return (navigationPagePanel.getCount() == 0) ? false:true;
		}
		
		/**
		 * True when anchor equals the anchor or the wrapped control of any stacked page, checked
		 * from the bottom page upward; a null anchor is never found.
		 */
		public boolean isExistNavigate(IControl anchor) {		
			if ( anchor == null ) {
				return false;
			}
			
			NavigationPage page;
			
			if ( navigationPagePanel != null ) {
				int size = navigationPagePanel.getCount();
				
				for(int i=0; i<size; i++) {
					page = (NavigationPage)navigationPagePanel.getAt(i);
					
					if ( anchor.equals(page.getAnchor()) ) {
						return true;
					}
					
					if ( page.getPageControl().equals(anchor) ) {
						return true;
					}
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Header button showing a back-arrow bitmap with the top page's caption, mirrored horizontally
	 * in right-to-left layouts.
	 */
	class BackButton extends Button {		
		private int layoutDirection;
		
		public BackButton(Context ctx, ISkin skin) {
			super(ctx, skin, null);
			
			// Remembered so onConfigurationChanged can tell when the direction actually changes.
			layoutDirection = ctx.getResources().getConfiguration().getLayoutDirection();
			
			setContainerType(Attribute.ContainerType.WorkspaceNavigateBackButton);
			
			setButtonImage();
		}
		
		@Override
		public void onChangedDensity() {
			super.onChangedDensity();
			
			// Reloads the bitmap so it is decoded again for the new density.
			setButtonImage();
		}
		
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Lets the skin set the button's rectangles and forces zero margins on every measure,
			// before sizing from the measure specs.
			skin.setButtonRects(this);
			setControlMargin(0, 0, 0, 0);

			setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// Mirrors the current bitmap only on a real direction change; mirroring on every
			// configuration change would flip it back and forth.
			if ( layoutDirection != newConfig.getLayoutDirection() ) {
				layoutDirection = newConfig.getLayoutDirection();				
				setBitmap(LayoutDirectionUtil.doHorizontalMirroring(getBitmap()));				
			}
			
			super.onConfigurationChanged(newConfig);
		}
		
		private void setButtonImage() {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = true;
			
			Resources res = getViewContext().getResources();
			// Decoded with inScaled so the resource is scaled for the device density, then
			// mirrored in right-to-left layouts, matching the orientation that
			// onConfigurationChanged later flips.
			Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.sm_p_mb_back, opts);
			
			if(RTLUtils.isRTLLayout(getViewContext())){
				bitmap = LayoutDirectionUtil.doHorizontalMirroring(bitmap);
			}
			
			setBitmap(bitmap);
		}
	}
}
