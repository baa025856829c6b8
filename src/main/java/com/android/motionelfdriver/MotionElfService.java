/*
 * Runs as a foreground Android service that installs a bundled input-device configuration file
 * into the system idc directory and then starts the native driver library on a background thread.
 * onCreate copies the asset, warns by toast if neither the new nor the legacy file is present,
 * starts the native init loop and creates the UsbSock. Other code reaches the running service
 * through the static mInstance to post toasts, to start a floating-window service when
 * socketupdate gets 0, and to forward bytes to the UsbSock through usbhostwrite, which needs
 * onCreate to have run first.
 */
package com.android.motionelfdriver;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MotionElfService extends Service {
    /**
     * Used as the tag for the debug logs in socketupdate and usbhostwrite.
     */
    private static final String TAG = "============Tormeren MotionElfService============";
    
    /**
     * Asset names that get copied; initMotionelfService checks the same file name with a
     * hard-coded path.
     */
    private static String[] driverfiles = { "TormerenAirMouse.idc" };

    static {
        // Runs when the class loads, before any native method can be called.
        System.loadLibrary("gamepad_zhushou");
    }

    /**
     * Set by onCreate only while still null; the init thread uses it to post its retry message.
     */
    public static MotionElfService mInstance = null;
    
    public native int zhushouInit(byte data);
    public native int zhushouDataWriteX90(byte[] data);
    public native int zhushouDataWriteM3(byte[] data);
    public native void zhushouclrRemoteX90();
    public native void zhushouclrRemoteM3();
    public native void zhushousetRemoteX90();
    public native void zhushousetRemoteM3();

    /**
     * Created at the end of onCreate; usbhostwrite uses it without a null check.
     */
    static UsbSock m_UsbSock = null;

    // Shows messages posted through showDialog
    private Handler showMessageHandler = new Handler() {
        // Built with the no-argument constructor, so it posts to the looper of the thread that
        // creates the service, and toasts asked for by worker threads show on that thread; Msg.obj
        // must be a String.
        public void handleMessage(Message Msg) {
            Toast.makeText(MotionElfService.this, (String) Msg.obj, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Copies only the assets whose names are listed in driverfiles into /data/system/devices/idc/,
     * replacing any existing copy. Failing to create the directories is only logged, and an I/O
     * error on one file deletes its partial copy, is printed, and the loop moves on.
     */
    private void copyAssetsToSD(String[] driverfiles) {
        String[] files;
        try {
            // Lists the asset root; if this fails, the method returns before creating any
            // directory.
            files = getResources().getAssets().list("");
        } catch (IOException e1) {
            Log.e("copyAssetsToSD: ", "IOException e1");
            return;
        }

        File mWorkingPath = new File("/data/system/devices/");
        if (!mWorkingPath.exists()) {
            Log.i("copyAssetsToSD: ", "create dir:" + mWorkingPath);

            if (!mWorkingPath.mkdirs())
                Log.e("copyAssetsToSD: ", "mWorkingPath.mkdirs");
        }

        mWorkingPath = new File("/data/system/devices/idc/");
        if (!mWorkingPath.exists()) {
            Log.i("copyAssetsToSD: ", "create dir:" + mWorkingPath);

            if (!mWorkingPath.mkdirs())
                Log.e("copyAssetsToSD: ", "mWorkingPath.mkdirs");
        }
        for (int i = 0; i < files.length; i++) {
            try {
                String fileName = files[i];
                boolean isDriverFile = false;
                // The match is exact and case-sensitive, so an asset whose name differs only in
                // case is skipped.
                for (int j = 0; j < driverfiles.length; j++) {
                    if (fileName.equals(driverfiles[j])) {
                        isDriverFile = true;
                        break;
                    }
                }
                if (isDriverFile == true) {
                    File outFile = new File(mWorkingPath, fileName);
                    if (outFile.exists()) {
                        outFile.delete();			//最新idc文件保存为文件名一致，每次覆盖更新
                    }
                    if (Const.DEBUG_MSG)
                    	Log.i("copyAssetsToSD: ", mWorkingPath + ":" + fileName);
                    InputStream in = getResources().getAssets().open(fileName);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(outFile);
                        // Copies in 1 KB chunks until read reports end of stream.
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        outFile.delete();			//复制失败时不留下不完整的idc文件
                        throw e;
                    } finally {
                        // Closing runs on success and on failure; the rethrown error is caught
                        // below, so the loop goes on with the next asset.
                        in.close();
                        if (out != null)
                            out.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when the copied file exists and chmod was launched, or when the legacy file
     * exists; if exec throws, it falls through to the legacy check.
     */
    private boolean initMotionelfService() {
        boolean installed = true;
        copyAssetsToSD(driverfiles);
        File destPath = new File("/data/system/devices/idc/TormerenAirMouse.idc");//最新idc文件路径
        if (destPath.exists()) {
            try {
                // exec only starts chmod and does not wait for it, so true means the file exists,
                // not that its mode was changed.
                Runtime.getRuntime().exec("chmod 666 /data/system/devices/idc/TormerenAirMouse.idc");
                return installed;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        destPath = new File("/system/usr/idc/TormerenAirMouse.idc");			//旧版使用/system/usr/idc路径
        if (!destPath.exists())
            installed = false;
        return installed;
    }

    /**
     * Asks "su", then ".sux", to run id and reads the first line; returns 1 or 2 for whichever
     * reports uid=0, and -1 otherwise. Any exception, including a null line, moves on to the next
     * try.
     */
    private int isroot() {
        Process process = null;
        DataOutputStream os = null;
        DataInputStream is = null;
        boolean flag = false;
        String rootsu = "su";

        try {
            process = Runtime.getRuntime().exec(rootsu);
            os = new DataOutputStream(process.getOutputStream());
            is = new DataInputStream(process.getInputStream());
            os.writeBytes("id\n");
            os.flush();
            String check = is.readLine();
            flag = check.contains("uid=0");
            if (flag == true)
                return 1;
        } catch (Exception e) {
        }
        rootsu = ".sux";
        try {
            process = Runtime.getRuntime().exec(rootsu);
            os = new DataOutputStream(process.getOutputStream());
            is = new DataInputStream(process.getInputStream());
            os.writeBytes("id\n");
            os.flush();
            String check = is.readLine();
            flag = check.contains("uid=0");
            if (flag == true)
                return 2;
        } catch (Exception e) {
        }
        return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = new Notification();
        // The notification id is the current time truncated to int.
        startForeground((int) System.currentTimeMillis(), notification);
        
        if(mInstance == null)
        	mInstance = this;
        
        if (!initMotionelfService()) {
            Toast.makeText(MotionElfService.this, "无法安装驱动文件，手柄驱动可能无法正常工作", Toast.LENGTH_LONG).show();
        }
        
        new Thread() {
            @Override
            public void run() {

                // Before Lollipop, init runs once with 0. From Lollipop on, it runs with 1 and
                // repeats while it returns 1; for example, two results of 1 then 0 give two toasts
                // and about 6 seconds of delay.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    zhushouInit((byte) 0);
                } else {
                    while (zhushouInit((byte) 1) == 1) {
                        Log.e("", "zhushouInit Error");
                        mInstance.showDialog("端口还没准备好");
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();

        // Created right after the thread starts, so it can exist before native init finishes.
        m_UsbSock = new UsbSock(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void showDialog(String s) {
        // Hands the text to showMessageHandler, so this can be called from any thread.
        Message Msg = new Message();
        Msg.obj = s;
        showMessageHandler.sendMessage(Msg);
    }

    public void socketupdate(byte value) {
    	if(Const.DEBUG_MSG)
    		Log.e(TAG, "socketupdate:" + value);
        
    	// Only 0 starts the floating-window service; other values are only logged.
    	if (value == 0) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.game.motionelf", "com.android.motionelf.FloatingWindow"));
            startService(intent);
    	}
    }

    public void usbhostwrite(byte[] data) {
        // With DEBUG_MSG on, the log reads data[0] to data[3], so data must then hold at least
        // four bytes.
        m_UsbSock.write(data);
        if(Const.DEBUG_MSG)
        	Log.e(TAG, "usbhostwrite:" + data[0] + ";" + data[1] + ";" + data[2] + ";" + data[3] + ";");
    }
}
