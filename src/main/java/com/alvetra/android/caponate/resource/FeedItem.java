/*
 * Holds one feed entry as five plain strings (title, date, author, content, link), each written by
 * its own setter and read by its getter with no checks or parsing, so unset fields stay null.
 */
package com.alvetra.android.caponate.resource;

public class FeedItem {
	
	private String title;
	private String date;
	private String author;
	private String content;
	private String link;
	
	public void setTitle(String value) {
		this.title=value;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setDate(String value) {
		this.date=value;
	}
	
	public String getDate() {
		return this.date;
	}
	
	public void setAuthor(String value) {
		this.author=value;
	}
	
	public String getAuthor() {
		return this.author;
	}
	
	public void setContent(String value) {
		this.content=value;
	}
	
	public String getContent() {
		return this.content;
	}
	
	public void setLink(String value) {
		this.link=value;
	}
	
	public String getLink() {
		return this.link;
	}
}
