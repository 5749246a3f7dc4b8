/*
 * Turns an int index from 0 to 4 into a typeface read from the app's assets, caching each loaded
 * typeface in its own static field so later callers reuse it. A failed load or an unknown index
 * gives Typeface.DEFAULT instead of null. The view classes pass their fontIndex XML attribute
 * here, and TypefaceSpan applies one chosen typeface to a range of text.
 */
package com.dalreren.privotia.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontUtils {
    /**
     * Only the two public constants can be named from other packages; indexes 2 to 4 can still be
     * passed as plain numbers.
     */
    public static final int KS_BOLD_ITALIC = 1;
    public static final int KS_BOOK_ITALIC = 0;
    static final int KS_LIGHT_ITALIC = 2;
    static final int KS_MEDIUM_ITALIC = 3;
    static final int MAVEN_PROLIGHT_300 = 4;
    static Typeface mKSBookItalic = null;
    static Typeface mKSBoldItalic = null;
    static Typeface mKSLightItalic = null;
    static Typeface mKSMediumItalic = null;
    static Typeface mMavenProLight300 = null;

    public static Typeface getFont(int fontIndex, Context context) {
        Typeface font ;
        // Each case loads its asset on first use and keeps it; if loading returned null the field
        // stays null, so this call falls back to the default and the next call tries the asset
        // again.
        switch (fontIndex) {
            case KS_BOOK_ITALIC:
                if (mKSBookItalic == null) {
                    mKSBookItalic = getTypefaceFromAsset("font/KlinicSlabBookIt.otf", context);
                }
                font = mKSBookItalic != null ? mKSBookItalic : Typeface.DEFAULT;
                break;
            case KS_BOLD_ITALIC:
                if (mKSBoldItalic == null) {
                    mKSBoldItalic = getTypefaceFromAsset("font/KlinicSlabBoldIt.otf", context);
                }
                font = mKSBoldItalic != null ? mKSBoldItalic : Typeface.DEFAULT;
                break;
            case KS_LIGHT_ITALIC:
                if (mKSLightItalic == null) {
                    mKSLightItalic = getTypefaceFromAsset("font/KlinicSlabLightIt.otf", context);
                }
                font = mKSLightItalic != null ? mKSLightItalic : Typeface.DEFAULT;
                break;
            case KS_MEDIUM_ITALIC:
                if (mKSMediumItalic == null) {
                    mKSMediumItalic = getTypefaceFromAsset("font/KlinicSlabMediumIt.otf", context);
                }
                font = mKSMediumItalic != null ? mKSMediumItalic : Typeface.DEFAULT;
                break;
            case MAVEN_PROLIGHT_300:
                if (mMavenProLight300 == null) {
                    mMavenProLight300 = getTypefaceFromAsset("font/MavenProLight-300.otf", context);
                }
                font = mMavenProLight300 != null ? mMavenProLight300 : Typeface.DEFAULT;
                break;
            default:
                font = Typeface.DEFAULT;
                break;
        }
        return font;
    }

    /**
     * Any exception from reading the asset is printed and swallowed, so callers get null and must
     * supply their own fallback, as getFont does.
     */
    static Typeface getTypefaceFromAsset(String fontName, Context context) {
        Typeface typeFace = null;
        try {
            AssetManager assetManager = context.getAssets();
            typeFace = Typeface.createFromAsset(assetManager, fontName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeFace;
    }

    public static class TypefaceSpan extends MetricAffectingSpan {
        private Typeface mTypeface;

        /**
         * Loads the {@link Typeface} for the given font index.
         */
        public TypefaceSpan(Context context,int fontIndex) {
            mTypeface = FontUtils.getFont(fontIndex, context);
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            // Measuring and drawing set the same typeface so text is laid out with the widths it
            // is drawn with; the subpixel flag is ORed in, keeping the paint's other flags.
            p.setTypeface(mTypeface);
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(mTypeface);
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
