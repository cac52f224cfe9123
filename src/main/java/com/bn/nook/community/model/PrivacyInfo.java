/*
 * Public-field holder for a book's EAN, title, author and thumbnail URL, filled in argument order.
 */
package com.bn.nook.community.model;

public class PrivacyInfo {
	public String ean;
	public String title;
	public String author;
	public String thumbUrl;

	public PrivacyInfo(String ean, String title, String author, String thumbUrl) {
		this.ean = ean;
		this.title = title;
		this.author = author;
		this.thumbUrl = thumbUrl;
	}
}
