package com.lanbetra.http;

/**
* one feed link of a page's head: its title, rel, type and href.
*/
public class FeedBean {
	/**
	 * Fields start empty, and a null passed to a setter makes getJSON throw.
	 */
	private String title = "";
	private String rel = "";
	private String type = "";
	private String href = "";

	public void setTitle(String title) {
		this.title = title;
	}
	public void setRel(String rel) {
		this.rel = rel;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setHref(String href) {
		this.href = href;
	}
	/**
	* get the feed as JSON members, without the enclosing braces.
	* @return the JSON members.
	*/
	public String getJSON() {
		// Example: title "Blog" and href "/rss" give
		// "title":"Blog","rel":"","type":"","href":"/rss".
		return "\"title\":\"" + encodeString(title) + "\",\"rel\":\"" + encodeString(rel)
			+ "\",\"type\":\"" + encodeString(type) + "\",\"href\":\"" + encodeString(href) + "\"";
	}
	/**
	* this method will replace double quotes with single quotes, and escape what would break the JSON string.
	* @param str the string to be encoded
	* @return the string with quotes replaced and escaped.
	*/
	private String encodeString(String str) {
		return LocationHead.escapeJs(str.replaceAll("\"","'"));
	}
}
