/*
 * Shows the chosen app-bar style as a small color swatch at the end of a settings row and opens
 * ThemeDialog to change it. The stored value is a style resource id. Both onSetInitialValue and
 * every dialog pick pass through onColorSelected, which persists the id, updates themeCode and
 * redraws the swatch. onBindView keeps the row view so the swatch can be redrawn after later
 * picks. While the dialog is open, its state travels inside SavedState, so a restore reopens it.
 */
package com.dorlavan.shared_lib.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorlavan.shared_lib.R;

public class ThemePreference extends Preference implements
        Preference.OnPreferenceClickListener, ThemeDialog.ColorSelectedListener {
    /**
     * Row view from the last bind; it is null until the first bind, and until then updatePreview
     * does nothing.
     */
    View view;
    /**
     * Style resource id currently shown in the swatch and highlighted in the dialog.
     */
    private int themeCode;
    private String themeType;

    /**
     * Display density used to turn dp sizes into pixels.
     */
    private float density = 0f;

    public ThemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * The dialog currently or last shown; it is checked when saving state.
     */
    ThemeDialog themeDialog;

    public ThemePreference(Context context) {
        super(context);
        init(context, null);

    }

    public ThemePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default names a theme style, such as @style/ThemeAppBar.Blue.
        return a.getResourceId(index, -1);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With no value to restore, the default from the XML is persisted and becomes themeCode.
        onColorSelected(restoreValue ? getPersistedInt(themeCode) : (Integer) defaultValue);
    }

    private void init(Context context, AttributeSet attrs) {
        density = getContext().getResources().getDisplayMetrics().density;
        setOnPreferenceClickListener(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeAttrs);
        // themeType from the XML limits the dialog to styles of the same type.
        themeType = a.getString(R.styleable.ThemeAttrs_themeType);

        a.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        updatePreview();
    }

    private void updatePreview() {
        if (view == null)
            return;

        ImageView widget = new ImageView(getContext());
        LinearLayout widgetFrameView = ((LinearLayout) view.findViewById(android.R.id.widget_frame));

        if (widgetFrameView == null)
            return;

        widgetFrameView.setVisibility(View.VISIBLE);
        // Changes only the right padding, to 8 dp; the other sides keep their values.
        widgetFrameView.setPadding(
                widgetFrameView.getPaddingLeft(),
                widgetFrameView.getPaddingTop(),
                (int) (8 * density),
                widgetFrameView.getPaddingBottom());
        // Old children are removed, so repeated binds or picks leave only one swatch in the frame.
        int count = widgetFrameView.getChildCount();
        if (count > 0) {
            widgetFrameView.removeViews(0, count);
        }
        widgetFrameView.addView(widget);
        widgetFrameView.setMinimumWidth(0);

        widget.setImageBitmap(createPreviewBitmap());
    }

    private Bitmap createPreviewBitmap() {
        // 31 dp is truncated to whole pixels; at density 1.5 that is 46.5, which gives 46.
        int px = (int) (31 * density);
        int color = ThemeDialog.resolveActionBarColor(getContext(), ThemeDialog.obtainThemeAttributes(getContext(), themeCode));
        Bitmap output = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        int w = output.getWidth();
        int h = output.getHeight();
        // Fills the square by walking the triangle where j >= i and mirroring each pixel to (j,
        // i), which covers every pixel because width equals height.
        for (int i = 0; i < w; i++) {
            for (int j = i; j < h; j++) {
                int c = color;
                // The two outermost rows and columns on each side become gray; at 62 pixels, those
                // are indices 0, 1, 60 and 61.
                if (i <= 1 || j <= 1 || i >= w - 2 || j >= h - 2) {
                    c = Color.GRAY;
                }
                output.setPixel(i, j, c);
                if (i != j)
                    output.setPixel(j, i, c);
            }
        }
        return output;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        showDialog(null);
        return false;
    }

    protected void showDialog(Bundle state) {
        // A new dialog is built each time and highlights the current themeCode. Setting this
        // object as listener keeps ThemeDialog from writing pref_theme_color itself, so the value
        // is persisted under this preference's key instead.
        themeDialog = new ThemeDialog(getContext(), themeCode, themeType);
        themeDialog.setListener(this);

        if (state != null) {
            // Restored before show, so the dialog reopens as it was.
            themeDialog.onRestoreInstanceState(state);
        }
        themeDialog.show();
    }

    @Override
    public void onColorSelected(int color) {
        // A change listener that returns false refuses the color, which is then neither persisted
        // nor shown. The color is persisted before themeCode and the preview change.
        if (!callChangeListener(color))
            return;
        if (isPersistent())
            persistInt(color);
        themeCode = color;
        updatePreview();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Only an open dialog adds its state; otherwise the plain parent state is returned, and a
        // restore opens nothing.
        if (themeDialog != null && themeDialog.isShowing()) {
            final SavedState myState = new SavedState(superState);
            myState.dialogState = themeDialog.onSaveInstanceState();
            return myState;
        }
        return superState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null && state instanceof SavedState) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            // A SavedState exists only when the dialog was showing, so restoring it reopens the
            // dialog.
            showDialog(myState.dialogState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private static class SavedState extends BaseSavedState {
        Bundle dialogState;

        public SavedState(Parcel source) {
            // Reads the parent state first and the bundle second, matching the order in
            // writeToParcel.
            super(source);
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeBundle(dialogState);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable requires this creator to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
