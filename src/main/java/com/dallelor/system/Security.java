package com.dallelor.system;

/**
 * Security provides access to JANOS security functionality
 */
public class Security
{
	/**
	 * Generates the MD5 message digest of the buffer.
	 *
	 * @param buffer byte array containing the message for which message digest is computed
	 * @param offset offset into the buffer where message starts
	 * @param length length of the message
	 * @param digestBuffer contains the resultant message digest
	 * @param offsetDigestBuffer offset into digest buffer where the result goes
	 */
	public static native void messageDigest(byte buffer[], int offset, int length, byte digestBuffer[], int offsetDigestBuffer);

	/**
	 * Generates MD5 message digest of the passed buffer and returns it in a newly allocated byte array.
	 *
	 * @param buffer byte array containing the message for which message digest is computed
	 * @return allocated array containing the message digest
	 * @eapi
	 */
	public static byte[] messageDigest(byte buffer[])
	{
		// MD5 digests are 16 bytes.
		byte digestBuffer[] = new byte[16];
		messageDigest(buffer, 0, buffer.length, digestBuffer, 0);
		return(digestBuffer);
	}

	/**
	 * Generates the SHA1 secure hash of the buffer.
	 *
	 * @param buffer byte array containing the message for which hash is computed
	 * @param offset offset into the buffer where message starts
	 * @param length length of the message
	 * @param hash contains the resultant message hash
	 * @param offsetHash offset into hash buffer where result goes
	 */
	public static native void hashMessage(byte buffer[], int offset, int length, byte hash[], int offsetHash);

	/**
	 * Generates SHA1 secure hash of the buffer and returns it in a newly allocated byte array.
	 *
	 * @param buffer byte array containing the message for which hash is computed
	 * @return the hash of the buffer
	 * @eapi
	 */
	public static byte[] hashMessage(byte[] buffer)
	{
		// SHA-1 hashes are 20 bytes.
		byte hash[] = new byte[20];
		hashMessage(buffer, 0, buffer.length, hash, 0);
		return(hash);
	}

	/**
	 * Converts binary byte array into ASCII base 64 representation in a newly allocated array.
	 *
	 * @param buffer byte array containing binary data to be converted to ASCII
	 * @param offset offset into the buffer where binary buffer starts
	 * @param length length of the binary data
	 *
	 * @return converted binary data in a newly allocated array of ASCII bytes
	 * @eapi
	 */
	public static native byte[] b64encode(byte buffer[], int offset, int length);

	/**
	 * Converts ASCII base 64 data data into binary representation in a newly allocated byte array.
	 *
	 * @param buffer byte array containing ASCII data to be converted to binary
	 * @param offset offset into the buffer where ASCII data starts
	 * @param length length of the ASCII data
	 *
	 * @return converted ASCII data in a newly allocated array of binary bytes
	 * @eapi
	 */
	public static native byte[] b64decode(byte buffer[], int offset, int length);

	/**
	 * Private so the class is used only through its static methods.
	 */
	private Security() { }
}
