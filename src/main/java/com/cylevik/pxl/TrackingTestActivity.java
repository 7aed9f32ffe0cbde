/*
 * Activity that shows the main layout and reports an app start to the tracker only when it is
 * freshly created.
 */
package com.cylevik.pxl;

import android.app.Activity;
import android.os.Bundle;

import com.ami.trackingtest2.R;

public class TrackingTestActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The bundle is non-null when the activity is recreated, for example after a rotation, so
        // the start is not reported again then.
        if (savedInstanceState == null)
            CylevikTracker.trackAppStart(this, false);
    }
}
