package com.android.motionelfdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, with Robolectric as the host: attaches one USB remote, launches MotionElfActivity,
 * creates the service that it started, then runs the main looper for -Dlaunch.seconds (default 30)
 * seconds, printing each toast, each service that the app starts and each report to the remote.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionElfLaunch {

    @Test
    public void launch() throws Exception {
        MotionElfServiceTest.attachRemote();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Robolectric.setupActivity(MotionElfActivity.class);
        Robolectric.buildService(MotionElfService.class, app.peekNextStartedService()).create();
        InputStream remote = shadowOf(MotionElfService.m_UsbSock.m_Connection).getOutgoingDataStream();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int toasts = 0;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 30);
        while (System.currentTimeMillis() < end) {
            for (;;) {
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts++;
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                if (looper.isIdle())
                    break;
                looper.runOneTask();
            }
            for (Intent started; (started = app.getNextStartedService()) != null; )
                System.out.println("service started: " + started.getComponent().flattenToShortString());
            while (remote.available() >= Const.USBHOST_WRITE_DATA_LENGTH)
                System.out.println("report to the remote: "
                        + Arrays.toString(remote.readNBytes(Const.USBHOST_WRITE_DATA_LENGTH)));
            Thread.sleep(100);
        }
    }
}
