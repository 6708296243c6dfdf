/*
 * Holds the fixed settings of one web import source (name, default URL and query, key, clean-URL
 * flag, encoding), which the getters return unchanged; getPages names the subject selector and
 * column mapping pages, and isFileBased returning false marks the source as not file-based.
 */
package com.lorvatix.schb.unam;

import com.lorvatix.csv.ColumnMapping;

public class WebConfiguration extends AbstractConfiguration {
	private String defaultURL;
	private String defaultQuery;
	private String name;
	private String key;
	private boolean useCleanURLs;
	private String encoding;

	public WebConfiguration(String name, String url, String query, String key, boolean useCleanURLs, String encoding) {
		this.name = name;
		defaultURL = url;
		defaultQuery = query;
		this.key = key;
		this.useCleanURLs = useCleanURLs;
		// A null encoding falls back to ISO-8859-1, so getDefaultEncoding never returns null.
		if (encoding == null) this.encoding = "ISO-8859-1";
		else this.encoding = encoding;
	}

	public Class[] getPages() {
		return new Class[] {SubjectSelector.class, ColumnMapping.class};
	}

	public String getDescription() {
		return name;
	}

	public String getDefaultURL() {
		return defaultURL;
	}

	public String getDefaultQuery() {
		return defaultQuery;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean isFileBased() {
		return false;
	}

	boolean getDefaultUseCleanURLs() {
		return useCleanURLs;
	}

	public String getDefaultEncoding() {
		return encoding;
	}
}
