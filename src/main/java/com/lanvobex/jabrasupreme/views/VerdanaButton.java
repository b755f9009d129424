/*
 * Button that applies a typeface loaded from the app's font asset; every constructor ends in
 * setFont, so the face applies however the view is inflated or built.
 */
package com.lanvobex.jabrasupreme.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class VerdanaButton extends Button {
    public static final String CLASS_NAME = "VerdanaButton";
    /**
     * Shared by all instances: loaded from assets on the first construction, then reused so later
     * buttons skip the asset read.
     */
    private static Typeface sFont = null;
    private static final String FONT = "fonts/Verdana.ttf";

    public VerdanaButton(Context context) {
        super(context);
        setFont();
    }

    public VerdanaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public VerdanaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    private void setFont() {
        if (sFont == null) {
            sFont = Typeface.createFromAsset(getContext().getAssets(), FONT);
        }
        setTypeface(sFont);
    }
}
