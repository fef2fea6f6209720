/* Stand-in for the Facebook SDK's LikeView: a plain View holding the liked object's id and its style. */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LikeView extends View {
    public enum Style { BUTTON }

    private String objectId;
    private Style style;

    public LikeView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setLikeViewStyle(Style style) { this.style = style; }

    public void setObjectId(String objectId) { this.objectId = objectId; }
}
