package com.galtevik;

/**
 * Holder for intent extra keys. It cannot be instantiated.
 */
public final class Intents {

	private Intents() {
	}

    /**
     * Intent相关
     */
	public static final class QrCode {

		/** Key for the result of a QR code scan. */
		public static final String RESULT = "QRCODE_RESULT";
		/** Key for the type of the result. */
		public static final String RESULT_FORMAT = "QRCODE_RESULT_FORMAT";
		/** Key for the raw bytes, if available. */
		public static final String RESULT_BYTES = "QRCODE_RESULT_BYTES";

		private QrCode() {
		}

	}

}
