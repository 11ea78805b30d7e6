/*
 * Holds the attribute id array that SeekBarPreference reads its styled attributes with. A value's
 * index in the resulting TypedArray is its position in this array, so reordering the array changes
 * what each index reads.
 */
package com.garrivio.scsdaw;

/**
 * Attribute arrays read by index, in the order their readers give.
 */
public final class StyleableIds {

    public static final class attrs {
        /**
         * SeekBarPreference: 0 max, 1 start progress, 2 label, 3 label at zero, 4 icon, 5 showIcon.
         */
        public static final int[] SeekBarPreferenceAttrs = {
                R.attr.maxProgress,
                R.attr.startProgress,
                R.attr.label,
                R.attr.zeroLabel,
                R.attr.seekIcon,
                R.attr.showIcon
        };
    }
}
