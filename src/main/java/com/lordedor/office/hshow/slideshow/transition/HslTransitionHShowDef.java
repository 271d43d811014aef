/*
 * The slide transitions the editor offers. Each UIDefaultSet entry is one effect of the effect
 * list, in list order: its effect type as slides store it, the kind of direction it takes
 * (directionType, 0 to 20, which picks the direction combo's items), and the direction and
 * duration (ms) a slide gets when the effect is picked. DIRECTION_VALUES lists, for each
 * directionType, the stored direction value of each combo item in item order.
 */
package com.lordedor.office.hshow.slideshow.transition;

public final class HslTransitionHShowDef {
	private HslTransitionHShowDef() {
	}

	public enum UIDefaultSet {
		NONE(0, 0, 0, 0),
		FADE(1, 0, 0, 700),
		PUSH(2, 1, 2, 1000),
		WIPE(3, 2, 32, 1000),
		COVER(4, 3, 2, 1000),
		BLINDS(5, 4, 2048, 1000),
		ZOOM(6, 5, 256, 1000),
		REVEAL(7, 6, 41, 1500),
		CLOCK(8, 7, 16, 1500),
		SHAPE(9, 8, 33, 1500),
		RIPPLE(10, 9, 45, 1500),
		GLITTER(11, 10, 50, 2000),
		RANDOM(12, 0, 0, 1000),
		SPLIT(13, 11, 9, 1000),
		GALLERY(14, 12, 1, 1500),
		CUBE(15, 13, 1, 1500),
		FLIP(16, 14, 2, 1500),
		CHECKERBOARD(17, 15, 11, 2000),
		SHRED(18, 16, 58, 2000),
		FLY_THROUGH(19, 17, 62, 1000),
		SWITCH(20, 18, 1, 1250),
		PAN(21, 19, 1, 1000),
		VORTEX(22, 20, 12, 2000);

		public final int effectType;
		public final int directionType;
		public final int direction;
		public final int duration;

		UIDefaultSet(int effectType, int directionType, int direction, int duration) {
			this.effectType = effectType;
			this.directionType = directionType;
			this.direction = direction;
			this.duration = duration;
		}
	}

	public static final int[][] DIRECTION_VALUES = {
		{0},
		{2, 1, 8, 4},
		{32, 16, 128, 64},
		{2, 1, 8, 4, 32, 16, 128, 64},
		{2048, 1024},
		{256, 512},
		{41, 42, 43, 44},
		{16, 17},
		{33, 34, 35, 36, 37, 38, 39, 40},
		{45, 46, 47, 48, 49},
		{50, 51, 52, 53, 54, 55, 56, 57},
		{9, 10},
		{1, 2, 3, 4},
		{1, 2, 3, 4},
		{2, 1},
		{11, 12},
		{58, 59, 60, 61},
		{62, 63, 64, 65},
		{1, 2, 3, 4},
		{1, 2, 3, 4, 6, 7, 8, 5},
		{12, 11},
	};

	/** The UIDefaultSet index of an effect type; -1 when the editor does not offer it. */
	public static int indexOfEffectType(int effectType) {
		for (UIDefaultSet set : UIDefaultSet.values()) {
			if (set.effectType == effectType) {
				return set.ordinal();
			}
		}
		return -1;
	}
}
