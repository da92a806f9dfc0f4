package com.dallelor.system;

/**
 * MailComposer is used to create and send an email message.
 *
 */
public class MailComposer
{
	/**
	 * Zero means no native mailer; every setter then quietly does nothing.
	 */
	private int handle = 0;

	/**
	 * Creates a mail composer.
	 */
	public MailComposer()
	{
		// If creation fails the handle stays zero and Send returns false.
		handle = mailer_create();
	}

	private static native int mailer_create();

	/**
	 * Sends a message
	 *
	 * @return false if an error occurs
	 * @fapi
	 */
	public boolean Send()
	{
		// No message is sent when the mailer could not be created.
		if (handle == 0)
			return(false);

		boolean result = mailer_send(handle);
		// Close and recreate after each send, so recipients, subject and body never carry into the
		// next message.
		mailer_close(handle);
		handle = mailer_create();
		return(result);
	}

	private static native boolean mailer_send(int handle);

	/**
	 * Resets the mailer to prepare for the sending of a new message.
	 *
	 * @fapi
	 */
	public void Reset()
	{
		// Close the old handle before replacing it, so the native mailer is not leaked.
		if (handle != 0)
		{
			mailer_close(handle);
		}
		handle = mailer_create();
	}

	/**
	 * Sets the email address for the email recipient.
	 *
	 * @param address email address of recipient
	 * @fapi
	 */
	public void setToAddress(String address)
	{
		// Null is ignored rather than thrown, matching the other setters.
		if (handle == 0 || address == null)
			return;
		mailer_addto(handle, address.getBytes());
	}

	/**
	 * Sets the array of email addresses for the email recipients.
	 *
	 * @param address email addresses of recipients
	 * @eapi
	 */
	public void setToAddress(String address[])
	{
		// Entries are added in order; a null element throws NullPointerException partway, leaving
		// earlier ones added.
		if (handle == 0 || address == null || address.length == 0)
			return;
		for (int i = 0; i < address.length; i++)
			mailer_addto(handle, address[i].getBytes());
	}

	private static native void mailer_addto(int handle, byte[] address);

	/**
	 * Sets the carbon copy (CC) address list for the email recipients.
	 *
	 * @param address email addresses of recipients
	 * @eapi
	 */
	public void setCcAddress(String address[])
	{
		// Adds to the CC list, the same way setToAddress adds recipients.
		if (handle == 0 || address == null || address.length == 0)
			return;

		for (int i = 0; i < address.length; i++)
			mailer_addcc(handle, address[i].getBytes());
	}

	private static native void mailer_addcc(int handle, byte[] address);

	/**
	 * Sets the blind carbon copy (BCC) address list for the email recipients.
	 *
	 * @param address email addresses of recipients
	 * @eapi
	 */
	public void setBccAddress(String address[])
	{
		// Adds to the BCC list, the same way setToAddress adds recipients.
		if (handle == 0 || address == null || address.length == 0)
			return;

		for (int i = 0; i < address.length; i++)
			mailer_addbcc(handle, address[i].getBytes());
	}

	private static native void mailer_addbcc(int handle, byte[] address);

	/**
	 * Sets the subject for the email message.
	 *
	 * @param subject the email subject
	 * @fapi
	 */
	public void setSubject(String subject)
	{
		if (handle == 0 || subject == null)
			return;
		mailer_setsubject(handle, subject.getBytes());
	}

	private static native void mailer_setsubject(int handle, byte[] subject);

	/**
	 * Appends a line to the email message
	 *
	 * @param message the lines of the message
	 * @fapi
	 */
	public void setMessage(String message)
	{
		// Each call appends, it does not replace, despite the set name.
		if (handle == 0 || message == null)
			return;
		mailer_append(handle, message.getBytes());
	}

	private static native void mailer_append(int handle, byte[] message);

	/**
	 * Appends a line to the email message
	 *
	 * @param message the lines of the message
	 * @eapi
	 */
	public void setMessage(byte[] message)
	{
		if (handle == 0 || message == null)
			return;
		mailer_append(handle, message);
	}

	/**
	 * Reads the email message from the specified file
	 *
	 * @param path the path of the file
	 * @fapi
	 */
	public void setMessageFile(String path)
	{
		if (handle == 0 || path == null)
			return;
		mailer_setmsgfile(handle, path.getBytes());
	}

	private static native void mailer_setmsgfile(int handle, byte[] path);

	/**
	 * Appends a line of HTML to the email message
	 *
	 * @param message is the lines of the message
	 * @eapi
	 */
	public void setMessageHTML(String message)
	{
		// Goes through the plain message path; nothing here marks the text as HTML.
		setMessage(message);
	}

	/**
	 * Appends a line of HTML to the email message
	 *
	 * @param message is the lines of the message
	 * @eapi
	 */
	public void setMessageHTML(byte[] message)
	{
		setMessage(message);
	}

	/**
	 * Adds attachment to the email.
	 *
	 * @param path is the path of the file to attach
	 * @fapi
	 */
	public void setAttachment(String path)
	{
		if (handle == 0 || path == null)
			return;
		mailer_setattach(handle, path.getBytes());
	}

	private static native void mailer_setattach(int handle, byte[] path);

	/**
	 * Adds an attachment to the email.
	 *
	 * @param path is the path of the file to attach
	 * @param MIMEType is the MIME type of the attachment (not used)
	 * @param includeInBody not used
	 * @eapi
	 */
	public void setAttachment(String path, String MIMEType, boolean includeInBody)
	{
		// MIMEType and includeInBody are ignored.
		setAttachment(path);
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
		// Frees the native mailer if the object is dropped without a Send or Reset that recreated
		// it.
		if (handle != 0)
			mailer_close(handle);
	}

	private static native void mailer_close(int handle);

}
