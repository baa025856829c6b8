package com.android.motionelfdriver;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * The driver's link to the remote over USB host: the first attached device that the app may use
 * and that has an OUT endpoint.
 */
public class UsbSock {
    private UsbManager m_UsbManager;
    UsbDeviceConnection m_Connection = null;
    private UsbEndpoint m_OutEndpoint = null;

    public UsbSock(Context context) {
        m_UsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        open();
    }

    private void open() {
        for (UsbDevice device : m_UsbManager.getDeviceList().values()) {
            if (!m_UsbManager.hasPermission(device))
                continue;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = intf.getEndpoint(j);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        m_Connection = m_UsbManager.openDevice(device);
                        m_Connection.claimInterface(intf, true);
                        m_OutEndpoint = endpoint;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends one report of USBHOST_WRITE_DATA_LENGTH bytes, data cut or padded with zeros. Without a
     * remote, looks for one first, and does nothing when there is none.
     */
    public void write(byte[] data) {
        if (m_Connection == null)
            open();
        if (m_Connection == null)
            return;
        byte[] report = Arrays.copyOf(data, Const.USBHOST_WRITE_DATA_LENGTH);
        m_Connection.bulkTransfer(m_OutEndpoint, report, report.length, 1000);
    }
}
