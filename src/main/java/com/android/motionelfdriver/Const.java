/*
 * Shared constants for the driver: debug switches, gamepad key indices, device type codes and USB
 * host transfer lengths, all static.
 */
package com.android.motionelfdriver;

public class Const {

	public static boolean IS_DEBUG = false;
	public static boolean DEBUG_MSG = false;// 为了调试输出用

	/**
	 * Key indices run without gaps from 0 to 19, so each can serve as an array slot.
	 */
	public class GAMEPADKey {
		public static final int UP = 0;
		public static final int RIGHT = 1;
		public static final int DOWN = 2;
		public static final int LEFT = 3;
		public static final int A = 4;
		public static final int B = 5;
		public static final int SELECT = 6;
		public static final int X = 7;
		public static final int Y = 8;
		public static final int START = 9;
		public static final int TL = 10;
		public static final int TR = 11;
		public static final int ML = 12;
		public static final int MR = 13;
		public static final int THUMBL = 14;
		public static final int THUMBR = 15;
		public static final int JS0 = 16;
		public static final int JS1 = 17;
		public static final int KS = 18;
		public static final int STICK = 19;

		/**
		 * LastKey is 20, one past STICK, which equals the number of keys.
		 */
		public static final int LastKey = 20;
	}

	public static class DeviceList {
		/**
		 * NA is -1, outside the 0 to 2 range of real devices. These fields are not final.
		 */
		public static int NA = -1;
		public static int M3 = 0;
		public static int X9 = 1;
		public static int De = 2;
	}

	/**
	 * Not final, so these lengths can be reassigned at runtime.
	 */
	public static int USBHOST_READ_DATA_LENGTH = 32;
	public static int USBHOST_WRITE_DATA_LENGTH = 8;
}
