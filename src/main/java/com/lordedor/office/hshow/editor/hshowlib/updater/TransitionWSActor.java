/*
 * Keeps the slide-transition controls of the HShow editor in step with the current slide's
 * transition. Each inner updater receives a control and casts its view context to HShow. It first
 * disables the control when isTransitionEnable() is false. Otherwise it reads the int array from
 * getTransitionInfo(), where index 0 is the effect type, 1 the direction and 2 the duration, and
 * sets the enabled state, check state, spin value, list selection or direction items from it. The
 * direction combo depends on getUiDirectionIndex to turn the stored direction value into a
 * position among the items it has just added, so both must list directions in the same order.
 */
package com.lordedor.office.hshow.editor.hshowlib.updater;

import android.content.Context;
import android.util.Log;

import com.lordedor.androidpc.common.control.IControl;
import com.lordedor.androidpc.common.control.IUpdater;
import com.lordedor.androidpc.common.control.skin.SizeInfo;
import com.lordedor.androidpc.common.control.widget.Button;
import com.lordedor.androidpc.common.control.widget.Check;
import com.lordedor.androidpc.common.control.widget.Combo;
import com.lordedor.androidpc.common.control.widget.List;
import com.lordedor.androidpc.common.control.widget.Spin;
import com.lordedor.office.hshow.editor.hshowlib.HShow;
import com.lordedor.office.hshow.editor.hshowlib.R;
import com.lordedor.office.hshow.slideshow.transition.HslTransitionHShowDef;

/**
 * The inner updaters are non-static, so the direction combo updater can call getUiDirectionIndex
 * on the enclosing instance.
 */
public class TransitionWSActor implements IUpdater {

	/**
	 * Maps a transition direction value to its position in the direction combo
	 * for the given direction type. Unknown combinations fall back to 0.
	 */
	public int getUiDirectionIndex(int type, int val)
	{
		// Starts at -1 so that any type or value not matched below reaches the fallback at the
		// end.
		int returnIndex = -1;
		switch ( type )
		{
		// Type 0 has only the single None item in the combo, so any value selects index 0.
		case 0:
			returnIndex = 0;
			break;
		// The order here must match the ToLeft, ToRight, ToTop, ToBottom items the combo adds for
		// type 1; for example, val 8 gives 2, the third item, ToTop.
		case 1:
			if ( val == 2 )
				returnIndex = 0;
			else if ( val == 1 )
				returnIndex = 1;
			else if ( val == 8 )
				returnIndex = 2;
			else if ( val == 4 )
				returnIndex = 3;
			
			break;
		case 2:
			if ( val == 32 )
				returnIndex = 0;
			else if ( val == 16 )
				returnIndex = 1;
			else if ( val == 128 )
				returnIndex = 2;
			else if ( val == 64 )
				returnIndex = 3;
			
			break;
		// Type 3 takes the four values of type 1 followed by the four of type 2, matching the
		// eight combo items in the same order.
		case 3:
			if ( val == 2 )
				returnIndex = 0;
			else if ( val == 1 )
				returnIndex = 1;
			else if ( val == 8 )
				returnIndex = 2;
			else if ( val == 4 )
				returnIndex = 3;
			else if ( val == 32 )
				returnIndex = 4;
			else if ( val == 16 )
				returnIndex = 5;
			else if ( val == 128 )
				returnIndex = 6;
			else if ( val == 64 )
				returnIndex = 7;
			
			break;
		case 4:
			if ( val == 2048 )
				returnIndex = 0;
			else if ( val == 1024 )
				returnIndex = 1;
			
			break;
		case 5:
			if ( val == 256 )
				returnIndex = 0;
			else if ( val == 512 )
				returnIndex = 1;
			
			break;
		case 6:
			if ( val == 41 )
				returnIndex = 0;
			else if ( val == 42 )
				returnIndex = 1;
			else if ( val == 43 )
				returnIndex = 2;
			else if ( val == 44 )
				returnIndex = 3;
			
			break;
		// Value 16 selects the first item, Clock, and 17 selects the second, AntiClock.
		case 7:
			if ( val == 16 )
				returnIndex = 0;
			else if ( val == 17 )
				returnIndex = 1;
			
			break;
		case 8:
			if ( val == 33 )
				returnIndex = 0;
			else if ( val == 34 )
				returnIndex = 1;
			else if ( val == 35 )
				returnIndex = 2;
			else if ( val == 36 )
				returnIndex = 3;
			else if ( val == 37 )
				returnIndex = 4;
			else if ( val == 38 )
				returnIndex = 5;
			else if ( val == 39 )
				returnIndex = 6;
			else if ( val == 40 )
				returnIndex = 7;
			
			break;

		// Values 45 to 49 map in sequence to the five items, starting with FromCenter.
		case 9:
			if ( val == 45 )
				returnIndex = 0;
			else if ( val == 46 )
				returnIndex = 1;
			else if ( val == 47 )
				returnIndex = 2;
			else if ( val == 48 )
				returnIndex = 3;
			else if ( val == 49 )
				returnIndex = 4;
			
			break;
			
		case 10:
			if ( val == 50 )
				returnIndex = 0;
			else if ( val == 51 )
				returnIndex = 1;
			else if ( val == 52 )
				returnIndex = 2;
			else if ( val == 53 )
				returnIndex = 3;
			else if ( val == 54 )
				returnIndex = 4;
			else if ( val == 55 )
				returnIndex = 5;
			else if ( val == 56 )
				returnIndex = 6;
			else if ( val == 57 )
				returnIndex = 7;
			
			break;
		case 11:
			if ( val == 9 )
				returnIndex = 0;
			else if ( val == 10 )
				returnIndex = 1;
			
			break;
		case 12:
			if ( val == 1 )
				returnIndex = 0;
			else if ( val == 2 )
				returnIndex = 1;
			else if ( val == 3 )
				returnIndex = 2;
			else if ( val == 4 )
				returnIndex = 3;
			
			break;
		case 13:
			if ( val == 1 )
				returnIndex = 0;
			else if ( val == 2 )
				returnIndex = 1;
			else if ( val == 3 )
				returnIndex = 2;
			else if ( val == 4 )
				returnIndex = 3;
			
			break;
		case 14:
			// The mapping is reversed here: val 2 selects index 0 and val 1 selects index 1,
			// against the ToLeft then ToRight items.
			if ( val == 1 )
				returnIndex = 1;
			else if ( val == 2 )
				returnIndex = 0;
			
			break;
		case 15:
			if ( val == 11 )
				returnIndex = 0;
			else if ( val == 12 )
				returnIndex = 1;
			
			break;
		
		case 16:
			if ( val == 58 )
				returnIndex = 0;
			else if ( val == 59 )
				returnIndex = 1;
			else if ( val == 60 )
				returnIndex = 2;
			else if ( val == 61 )
				returnIndex = 3;
			
			break;
			
		case 17:
			if ( val == 62 )
				returnIndex = 0;
			else if ( val == 63 )
				returnIndex = 1;
			else if ( val == 64 )
				returnIndex = 2;
			else if ( val == 65 )
				returnIndex = 3;
			
			break;
		case 18:
			if ( val == 1 )
				returnIndex = 0;
			else if ( val == 2 )
				returnIndex = 1;
			else if ( val == 3 )
				returnIndex = 2;
			else if ( val == 4 )
				returnIndex = 3;
			
			break;
		// Value 5 is out of sequence and maps to the last index, 7, while 6, 7 and 8 take indexes
		// 4 to 6.
		case 19:
			if ( val == 1 )
				returnIndex = 0;
			else if ( val == 2 )
				returnIndex = 1;
			else if ( val == 3 )
				returnIndex = 2;
			else if ( val == 4 )
				returnIndex = 3;
			else if ( val == 6 )
				returnIndex = 4;
			else if ( val == 7 )
				returnIndex = 5;
			else if ( val == 8 )
				returnIndex = 6;
			else if ( val == 5 )
				returnIndex = 7;
			
			break;
		// The larger value comes first here: 12 gives 0 and 11 gives 1, the reverse of the order
		// used for type 15.
		case 20:
			if ( val == 12 )
				returnIndex = 0;
			else if ( val == 11 )
				returnIndex = 1;
			
			break;
		
		// Types outside 0 to 20 leave returnIndex at -1 and reach the fallback below.
		default:
			
			break;
		}
		
		
		
		// Any unmatched pair is logged and clamped to 0, so callers always receive the first-item
		// index rather than -1; for example, type 4 with val 5 returns 0.
		if (  returnIndex  < 0 )
		{
			Log.d("Transi", "Dir Index1 Error!!~");
			returnIndex = 0;
		}
		
		return returnIndex;			
	}

	
	
	/**
	 * Required by IUpdater; the per-control refresh is done in the updateUI methods of the inner
	 * classes.
	 */
	@Override
	public void updateView(IControl ctrl, int msgId)
	{
	}	
	
	/**
	 * Enables the play button only when transitions are enabled, the effect type is nonzero and
	 * the duration is positive.
	 */
	public class TransitionPlayButtonUpdater extends HslIsEnabled {

		@Override
		public void updateUI(IControl control) {

			Button button = (Button) control;
			if (null == button) {
				return;
			}
			// The view context is cast straight to HShow, so this updater assumes the control is
			// hosted by HShow.
			Context context = control.getViewContext();
			if (context == null) {
				return;
			}
			HShow hshow = (HShow) context;
			
			if(false == hshow.isTransitionEnable()){
				button.setControlEnabled(false);
				return;
			}
			
			int[] slideEffect = hshow.getTransitionInfo();
			
			// The type is tested raw here, without the 100-to-12 substitution the other updaters
			// make. slideEffect[2] is an int compared with a float literal, so any duration of 0
			// or less disables the button.
			if ( (slideEffect[0]) == 0 || (slideEffect[2] <= 0.0f))
			{
				button.setControlEnabled(false);
				return;	
			}
			else
				button.setControlEnabled(true);
			
		}


	}

	/**
	 * Enables the apply-to-all button from isTransitionEnable alone; it never reads the transition
	 * info.
	 */
	public class TransitionApplyAllButtonUpdater extends HslIsEnabled {
		public TransitionApplyAllButtonUpdater() {
		}
		
		@Override
		public void updateUI(IControl control) {
			Button button = (Button) control;
			
			if (null == button) {
				return;
			}
			Context context = control.getViewContext();
			if (context == null) {
				return;
			}
			HShow hshow = (HShow) context;
			
			if(false == hshow.isTransitionEnable()){
				button.setControlEnabled(false);
				return;
			} else {
				button.setControlEnabled(true);
			}
		}
}

/**
 * Copies the HShow preview flag into the check control after enabling it.
 */
public class TransitionPreviewCheckUpdater extends HslIsEnabled {

	@Override
	public void updateUI(IControl control) {

		Check check = (Check) control;

		if (check == null)
			return;

		Context context = control.getViewContext();
		if (context == null)
			return;

		HShow hshow = (HShow) context;
		
		if(false == hshow.isTransitionEnable()){
			check.setControlEnabled(false);
			return;
		}
		else
			check.setControlEnabled(true);

		// 1: checked, 2: unchecked
		check.setControlChecked(hshow.isCheckTransitionPreview() ? Check.CHECKED : Check.UNCHECKED);
	}

}

	/**
	 * Shows the current duration in the spin, and disables the spin when the slide has no effect
	 * type.
	 */
	public class TransitionDurSpinUpdater extends HslIsEnabled {

		public TransitionDurSpinUpdater() {
			
		}

		@Override
		public void updateUI(IControl control) {

			Spin spin = (Spin) control;

			if (null == spin) {
				return;
			}
			
			Context context = control.getViewContext();

			if (null == context) { 
				return;
			}
			
			HShow hshow = (HShow) context;
			
			if(false == hshow.isTransitionEnable()){
				spin.setControlEnabled(false);
				return;
			}
			
			int[] slideEffect = hshow.getTransitionInfo();
			// slideEffect: 0 type, 1 direction, 2 duration
			int uiEffectType = (slideEffect[0] == 100) ? 12
					: slideEffect[0];
			
			// An effect type of 100 has already become 12, so only type 0 disables the spin.
			if ( uiEffectType == 0)
			{
				spin.setControlEnabled(false);
				return;
			}
			else
				spin.setControlEnabled(true);
			
			float fDur = slideEffect[2];
			
			// Divides the stored duration by 1000 and keeps three decimals: 1500 becomes 1.5 and
			// 1234 becomes 1.234. Multiplying by 1000.0 before Math.round keeps those decimals
			// instead of rounding to a whole number.
			double exactDuration = Math.round (fDur / 1000.0f * 1000.0) / 1000.0;
			
			spin.setCur (exactDuration);
		}

	}

	/**
	 * Rebuilds the direction items for the current effect on every refresh, then selects the
	 * stored direction.
	 */
	public class TransitionDirComboUpdater extends HslIsEnabled {

		@Override
		public void updateUI(IControl control) {

			Combo combo = (Combo) control;

			if (combo == null)
				return;

			Context context = control.getViewContext();
			if (context == null)
				return;
			
			HShow hshow = (HShow) context;
			
			if(false == hshow.isTransitionEnable()){
				combo.setControlEnabled(false);
				return;
			}
			else
				combo.setControlEnabled(true);


			// The items are cleared first because this runs on every refresh; without the clear,
			// each update would append another copy of the items.
			if (!combo.isEmpty()) {
				combo.removeAllItems();
			}
			
			int[] slideEffect = hshow.getTransitionInfo();
			
			
			// Type 100 is looked up as 12, the same substitution the duration spin and the effect
			// list make.
			int uiEffectType = (slideEffect[0] == 100) ? 12
					: slideEffect[0];
			
			int effectIndex = HslTransitionHShowDef.indexOfEffectType( uiEffectType );
			// A negative result returns with the combo enabled but empty, because the old items
			// were already removed and no new ones have been added.
			if ( effectIndex < 0 )
				return;
			
			// The result of HslTransitionHShowDef.indexOfEffectType is used as an index into
			// UIDefaultSet.values(). Its directionType picks both the item set below and the value
			// table used in getUiDirectionIndex.
			int type = HslTransitionHShowDef.UIDefaultSet.values()[effectIndex].directionType;
			// Set only for type 0, so the combo can be disabled after its single None item is
			// shown.
			boolean directionNone = false;
			
			switch ( type )
			{
			case 0:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_None));
				directionNone = true;
				break;
			case 1:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeft ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRight ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToBottom ));
				break;		
			case 2:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeftTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRightBottom ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRightTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeftBottom ));
				break;
				
			case 3:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeft ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRight ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToBottom ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeftTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRightBottom ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRightTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeftBottom ));
				break;
			case 4:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Length));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Width));
				break;
			case 5:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToIn));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToOut));
				break;
			case 6:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromRightSoft));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromLeftSoft));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromRightBlack));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromLeftBlack));
				break;
			case 7:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Clock));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_AntiClock));
				break;
			case 8:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_LeftTop_IN ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_LeftBottom_IN ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_RightTop_IN ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_RightBottom_IN ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_LeftTop_OUT ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_LeftBottom_OUT ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_RightTop_OUT ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_RightBottom_OUT ));
				break;
			case 9:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromCenter ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromLeftBottom ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromRightBottom ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromRightTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromLeftTop ));
				break;
				
			case 10:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromLeft6 ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromTop6 ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromRight6 ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FromBottom6 ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRightDiamond ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToBottomDiamond ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeftDiamond ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToTopDiamond ));
				break;
			case 11:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_InSide ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_OutSide ));
				break;
			case 12:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_LeftBase ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_RightBase ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_TopBase ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_BottomBase ));
				break;
			case 13:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_LeftForward ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_RightForward ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_TopForward ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_BottomForward ));
				break;
				
			case 14:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeft ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRight));
				break;
			case 15:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRight));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToBottom));
				break;
			case 16:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Shred_Strip_In ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Shred_Strip_Out ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Shred_Rect_In ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Shred_Rect_Out ));
				break;
			case 17:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FlyThrough_In ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FlyThrough_Out ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FlyThrough_Bounce_In ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_FlyThrough_Bounce_Out ));
				
				break;
			case 18:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeft ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRight ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToBottom ));
				break;
			case 19:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeft ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRight ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToBottom ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeftTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRightBottom ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToRightTop ));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_ToLeftBottom ));
				break;
			case 20:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Length));
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_Width));
				break;
			// Unknown types show one None item but leave the combo enabled; getUiDirectionIndex
			// logs and returns 0 for them.
			default:
				combo.addItem ( hshow.getResources().getString( R.string.IDS_Transition_Dir_None));
				
				break;
				
			}
			
			// The index is computed from the same type, so it points into the items just added;
			// for type 5 with direction 512 the result is 1, which selects ToOut.
			int iDir = getUiDirectionIndex( type, slideEffect[1] );
			
			combo.setSelectedIndex(iDir);
			
			// The combo is disabled only after the selection is set, so the None entry stays shown
			// while it cannot be changed.
			if ( directionNone == true )
			{
				combo.setControlEnabled(false);
			}

		}
		
	}
	
	
	/**
	 * Selects the current effect in the effect list and scrolls to it.
	 */
	public class TransitionListUpdater extends HslIsEnabled {

		public TransitionListUpdater() {

		}

		@Override
		public void updateUI(IControl control) {

			List list = (List) control;
			if (list == null)
				return;

			Context context = control.getViewContext();
			if (context == null)
				return;
			HShow hshow = (HShow) context;
			
			if(false == hshow.isTransitionEnable()){
				list.setControlEnabled(false);
				return;
			}
			else
				list.setControlEnabled(true);

			int[] slideEffect = hshow.getTransitionInfo();
			
			int uiEffectType = (slideEffect[0] == 100) ? 12
					: (slideEffect[0]);

			// An unrecognised type falls back to the index for 12, so the list always has a
			// selection; type 100 reaches the same index through the substitution above.
			int idx = HslTransitionHShowDef.indexOfEffectType(uiEffectType);
			if ( idx < 0 )
				idx = HslTransitionHShowDef.indexOfEffectType( 12 ); 

			// Phone and new tablet layouts use three columns at a 0.8 scale with the skin's
			// list-item font size; other layouts keep the list's existing settings.
			if (list.getSkin().isPhoneUI() || list.getSkin().isTabletNewUI()) {
				list.setColNum(3);
				list.setScaleRate(0.8f);
				list.setFontSizeDp(list.getSkin().getSize(SizeInfo.Type.BackgroundListItemFontSize));
			}

			// Selection and scrolling use the same index, so the highlighted effect is the one
			// scrolled to.
			list.setSelectedIndex(idx);
			list.scrollToIndex(idx);
		}

	}

	public class TransitionOptionDlgUpdater extends HslIsEnabled {

	}
}
