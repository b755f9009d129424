/*
 * Pairs a title with HTML source. The no-argument constructor builds a dummy entry and the
 * two-argument constructor a data entry, marked through viewType.
 */
package com.lanvobex.jabrasupreme.data;

public class ManPage {
	
	public static final String EXTRA_HTML = "html";
	public static final String EXTRA_TITLE = "title";
	public static final int TYPE_DUMMY = 0;	
	public static final int TYPE_DATA = 1;	
	public String title;
	public String sourceHtml;
	
	public int viewType;
	
	public ManPage() {
		viewType = TYPE_DUMMY;
	}
	 public ManPage(String title, String html) {
		 this.title = title;
		 this.sourceHtml = html;
		 viewType = TYPE_DATA;
	}
}
