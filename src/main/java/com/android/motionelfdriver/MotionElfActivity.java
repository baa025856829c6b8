/*
 * Launching this activity starts MotionElfService and closes the activity right away, so no screen
 * stays open.
 */
package com.android.motionelfdriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

public class MotionElfActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MotionElfService.class));
        // Finishing inside onCreate ends the activity once the service start has been requested.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.motion_elf, menu);
        return true;
    }

}
