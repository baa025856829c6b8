/*
 * Holds one gamepad's USB identity and endpoints, plus where its report stores 16 keys, 6 axes and
 * one hat; starts unmarked as valid.
 */
package com.android.motionelfdriver;

public class GamepadStruct {
    boolean valid;
    int vid;
    int pid;
    int usbInterface;
    public class Key {
        public int bytePos;
        public int bitPos;
    }
    public class Axis {
        public int bytePosH;
        public int bytePosL;
        public int zero;
        public int radio;
    }
    public class Hat {
        public int bytePos;
        public int bitPos;
    }

    String name;
    int inEndpoint;
    int outEndpoint;
    int inLen;
    int outLen;
    public Key[] gpad_key;
    public Axis[] gpad_axis;
    Hat gpad_hat;

    /**
     * Fills every key, axis and hat slot with an object, so callers can set positions directly
     * without null checks; the counts stay fixed at 16 and 6.
     */
    public GamepadStruct() {
        valid = false;
        gpad_key = new Key[16];
        gpad_axis = new Axis[6];
        gpad_hat = new Hat();
        for (int i = 0; i < 16; i ++) {
            gpad_key[i] = new Key();
        }
        for (int i = 0; i < 6; i ++) {
            gpad_axis[i] = new Axis();
        }
    }
}
