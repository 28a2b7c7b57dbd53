/*
 * Converts between ints and 2- or 4-byte arrays in little-endian (the LE methods) or big-endian
 * order, and renders bytes as lower-case hex; every method is static and keeps no state.
 */
package app.bytes;

public class ByteUtils {
	
	public static int bytesToShortLE(byte[] bytes)  
	{
		// Only bytes[0] and bytes[1] are read, so {0x34, 0x12} gives 0x1234, and the masks keep
		// the result within 0..65535.
		int addr = bytes[0] & 0xFF;
		addr |= ((bytes[1] << 8) & 0xFF00);
		return addr;
	}

	public static byte[] shortToBytesLE(int s) {
		byte[] result = new byte[2];
		result[1] = (byte) ((s >> 8) & 0xff);
		result[0] = (byte) (s & 0xff);
		return result;
	}

	public static byte[] intToBytesLE(int i) {
		byte[] result = new byte[4];
		for (int k = 0; k < 4; k++) {
			result[k] = (byte) (i & 0xff);
			i = i >> 8;
		}
		return result;
	}

	public static int bytesToIntLE( final byte[] bytes) {
		byte[] tmpBytes = new byte[4];
		// Reversing first lets the big-endian loop below read the array as little-endian: {0x78,
		// 0x56, 0x34, 0x12} gives 0x12345678. The array needs at least four bytes.
		for (int i = 0; i <= 3; i++) {
			tmpBytes[i] = bytes[3 - i];
		}

		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (tmpBytes[i] & 0xff);
		}
		return value;
	}
	
	/***
	 * 将16进制的字节数组转化成16进制的字符串
	 * 
	 * @param b
	 * @return String
	 */
	/**
	 * Big-endian: {hi, lo} gives (hi << 8) | lo.
	 */
	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/**
	 * The low two bytes of i, high byte first.
	 */
	public static byte[] intToBytes(int i) {
		return new byte[]{(byte) (i >> 8), (byte) i};
	}

	public static String bytesToHex(byte[] b) {
		StringBuilder out = new StringBuilder("");

		if (b == null || b.length <= 0) {
			return null;
		}

		// Integer.toHexString drops the leading zero, so 0x0A prints as "a" and is padded to "0a".
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				out.append(0);
			}
			out.append(hv);
		}
		return out.toString();
	}

}
