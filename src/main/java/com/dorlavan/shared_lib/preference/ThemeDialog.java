/*
 * Lets the user pick an app-bar style and applies the stored pick to activities. buildGrid walks
 * THEME_IDS, keeps the styles whose themeType attribute matches the one given, and turns each into
 * a prebuilt tile that ColorAdapter hands to a GridView unchanged. Each tile's tag carries its
 * style id back to the click handler. The static helpers read a style's attributes and its
 * action-bar color, and ThemePreference also uses them for its preview. applySavedTheme reads the
 * stored id when an activity starts.
 */
package com.dorlavan.shared_lib.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dorlavan.shared_lib.AppUtils;
import com.dorlavan.shared_lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing the theme styles of one themeType as a 3-column grid of action-bar color tiles. A
 * tap notifies the listener, or with none stores the style id under "pref_theme_color", and closes
 * the dialog.
 */
public class ThemeDialog extends Dialog {
    /**
     * Grid order follows this array after filtering by themeType.
     */
    private static final int[] THEME_IDS = {
            R.style.ThemeAppBar_Purple,
            R.style.ThemeAppBar_Blue,
            R.style.ThemeAppBar_Green,
            R.style.ThemeAppBar_Pink,
            R.style.ThemeAppBar_Red,
            R.style.ThemeAppBar_Yellow,
            R.style.ThemeAppBar_Grey,
            R.style.ThemeAppBar_Brown,
            R.style.ThemeAppBar_Black,
            R.style.ThemeAppBar_Light_Purple,
            R.style.ThemeAppBar_Light_Blue,
            R.style.ThemeAppBar_Light_Green,
            R.style.ThemeAppBar_Light_Brown,
            R.style.ThemeAppBar_Light_Grey,
            R.style.ThemeAppBar_Light_Pink,
            R.style.ThemeAppBar_Light_Red,
            R.style.ThemeAppBar_Light_Yellow,
            R.style.ThemeAppBar_Light_Black
    };
    private ColorSelectedListener listener;
    private List<ImageView> colorViews;
    /**
     * Style id whose tile is drawn highlighted.
     */
    private int selectedThemeCode;
    private String themeType;

    public ThemeDialog(Context context, int selectedThemeCode, String themeType) {
        super(context);
        this.themeType = themeType;
        this.selectedThemeCode = selectedThemeCode;
        buildGrid();
    }

    private void buildGrid() {
        setTitle(R.string.select_color);

        // 15 dp is used for the padding and both spacings.
        int px = AppUtils.dpToPx(getContext(), 15);
        GridView gv = new GridView(getContext());

        gv.setPadding(px, px, px, px);
        gv.setHorizontalSpacing(px);
        gv.setVerticalSpacing(px);
        gv.setNumColumns(3);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        colorViews = new ArrayList<ImageView>();

        for (int themeCode : THEME_IDS) {
            TypedArray a = obtainThemeAttributes(getContext(), themeCode);
            String type = a.getString(R.styleable.ThemeAttrs_themeType);
            // Every listed style must define themeType, since equals is called on the value read
            // here.
            if (type.equals(themeType)) {
                addColorTile(themeCode);
            }
            // Recycled in each pass, whether or not the style matched.
            a.recycle();
        }

        gv.setAdapter(new ColorAdapter());
        setContentView(gv);
    }

    private void addColorTile(int themeCode) {
        int px = AppUtils.dpToPx(getContext(), 50);
        ImageView colorTile = new ImageView(getContext());
        colorTile.setMinimumHeight(px);
        // The tag is the style id that the click handler reads back.
        colorTile.setTag(themeCode);
        // resolveActionBarColor recycles the attribute array it is given, so no separate recycle
        // is needed here.
        int actBarColor = resolveActionBarColor(getContext(), obtainThemeAttributes(getContext(), themeCode));
        GradientDrawable colorView = new GradientDrawable();
        colorView.setColor(actBarColor);

        // The tile of the selected style gets rounded corners and a gray stroke.
        if (selectedThemeCode == themeCode) {
            colorView.setCornerRadius(AppUtils.dpToPx(getContext(), 10));
            colorView.setStroke(AppUtils.dpToPx(getContext(), 3), Color.LTGRAY);
        }

        colorTile.setBackgroundDrawable(colorView);
        colorTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so applySavedTheme sees the value the next time an
                // activity is created. A listener stores the choice itself, so it can refuse it.
                if (listener == null)
                    PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit()
                            .putInt("pref_theme_color", (int) v.getTag())
                            .commit();

                if (listener != null) {
                    listener.onColorSelected((int) v.getTag());
                }

                dismiss();
            }
        });
        colorViews.add(colorTile);
    }

    public void setListener(ColorSelectedListener listener) {
        this.listener = listener;
    }

    private class ColorAdapter extends BaseAdapter {
        public int getCount() {
            // The adapter serves the prebuilt tiles as they are and ignores convertView, so each
            // position shows its own view and click handler; every item id is 0.
            return colorViews.size();
        }

        public Object getItem(int position) {
            return colorViews.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return colorViews.get(position);
        }
    }

    public static int resolveActionBarColor(Context context, TypedArray a) {
        // Starts from the library default color and replaces it only when the style sets
        // actBarColor.
        int color = ContextCompat.getColor(context, R.color.default_bg_actionbar);
        if (a.hasValue(R.styleable.ThemeAttrs_actBarColor))
            color = a.getColor(R.styleable.ThemeAttrs_actBarColor, R.color.default_bg_actionbar);

        // The array is recycled here, so callers must not touch it after this call.
        a.recycle();
        return color;
    }

    public static TypedArray getThemeAttributes(Context context) {
        // Reads the attributes from the context's current theme; the caller owns the array and
        // must recycle it.
        return context.getTheme().obtainStyledAttributes(R.styleable.ThemeAttrs);
    }

    public static TypedArray obtainThemeAttributes(Context context, int themeCode) {
        // The caller owns the returned array; resolveActionBarColor recycles it when it is passed
        // in.
        return context.obtainStyledAttributes(themeCode, R.styleable.ThemeAttrs);
    }

    /**
     * Callback interface for a color selection.
     */
    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }

    public static void applySavedTheme(Activity activity) {
        // -1 marks that no style was stored, in which case the activity keeps the theme it was
        // declared with. This must run before the activity inflates views, as
        // SettingsPreferenceActivity does by calling it before super.onCreate.
        int theme = PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("pref_theme_color", -1);

        if (theme != -1)
            activity.setTheme(theme);
    }
}
