/* Stand-in for the content SDK's full-screen content activity: shows the placement named in its
   intent and returns that name (placementTag) as its result. */
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.playhaven.android.Placement;

public class FullScreen extends Activity {
    public static Intent createIntent(Context context, Placement placement) {
        return new Intent(context, FullScreen.class).putExtra("placementTag", placement.getPlacementTag());
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView content = new TextView(this);
        content.setText(getIntent().getStringExtra("placementTag"));
        setContentView(content);
        setResult(RESULT_OK, new Intent().putExtra("placementTag", getIntent().getStringExtra("placementTag")));
    }
}
