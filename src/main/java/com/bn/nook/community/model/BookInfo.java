/*
 * Public-field holder for one book's EAN, title, author, thumbnail URL and friend count; the
 * constructor takes the thumbnail URL before the title.
 */
package com.bn.nook.community.model;

public class BookInfo {
	public String ean;
	public String title;
	public String author;
	public String thumbUrl;
	public int friendsCount;

	public BookInfo(String ean, String thumbUrl, String title, String author, int friendsCount) {
		this.ean = ean;
		this.title = title;
		this.author = author;
		this.thumbUrl = thumbUrl;
		this.friendsCount = friendsCount;
	}
}
