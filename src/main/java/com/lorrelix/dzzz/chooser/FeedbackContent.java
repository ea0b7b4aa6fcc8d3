/*
 * Supplies the recipient, subject, body and optional attachment URI that EmailHelper.sendEmail
 * packs into an email intent; a null attachment means no stream extra.
 */
package com.lorrelix.dzzz.chooser;

import android.net.Uri;

public interface FeedbackContent
{
	public abstract String getRecipient();

	public abstract String getSubject();

	public abstract String getBody();

	public abstract Uri getAttachment();
}
