package com.dallelor.system;

/**
 * User provides access to the User identification subsystem.
 *
 */
public class User
{
	/**
	 * Checks to see if id corresponds to a user
	 *
	 * @param user user name
	 *
	 * @return false if user is not found, true if user found
	 */
	public static native boolean isUser(String user);

	/**
	 * Gets permissions for the indicated user.
	 *
	 * @param user user name
	 *
	 * @return permission value associated with the user
	 */
	public static native int perms(String user);

	/**
	 * Gets uid corresponding to the user name
	 *
	 * @param user user name
	 *
	 * @return non-zero uid if user id found, zero otherwise
	 */
	public static native int getUserID(String user);

	/**
	 * Gets user name corresponding to the id
	 *
	 * @param uid user id
	 *
	 * @return the user name if user id found, null string otherwise
	 */
	public static native String getUserName(int uid);

	/**
	 * Checks validity of user name and password.
	 *
	 * @param user user name
	 *
	 * @param digest contains the hash for user password
	 *
	 * @return user id when password verification succeeds, 0 if verification fails
	 */
	public static native int validate(String user, String digest);

	/**
	 * Generates the user's password MD5 message digest in 16 bytes contained in single byte array.
	 *
	 * @param uid user identifier (users id of the the user)
	 * @param user user name
	 * @param password user password
	 * @return byte array containing MD5 message digest (hashed data)
	 */
	public static native byte[] digestMD5(int uid, String user, String password);

	/**
	 * Generates the user's password SHA1 message digest in 20 bytes contained in single byte array.
	 *
	 * @param uid user identifier (users id of the the user)
	 * @param user user name
	 * @param password user password
	 * @return byte array containing SHA-1 message digest (hashed data)
	 */
	public static native byte[] digestSHA1(int uid, String user, String password);

   /**
    * Private so the class is used only through its static methods.
    */
   private User() { }
}
