/*
 * Holds the three form values for an input that can be given as a URL or as an inline body. It
 * reports which option the source field selects and whether the chosen value is filled in. source
 * is compared with Option constant names, so at most one of the three selection checks can be
 * true.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import org.apache.commons.lang.StringUtils;

/**
 * Wrapper for values that can be entered as a URL or as body
 * in a single entry field including selection state fields.
 */
public class UrlOrBodySelectionWrapper {
	public static enum Option {
		URL,
		BODY,
		USE_EXISTING
	}
	
	private final String source;
	private final String url;
	private final String body;
	
	public UrlOrBodySelectionWrapper(final String source, final String url, final String body) {
		this.source = source;
		this.url = url;
		this.body = body;
	}
	
	public boolean hasUrl() {
		return StringUtils.isNotBlank(url);
	}
	
	public boolean hasSelectedUrl() {
		// Needs both a non-blank URL and a source equal to "URL". A URL left in the field after
		// switching to BODY therefore does not count.
		return hasUrl() && isUrlSelected();
	}
	
	public boolean hasBody() {
		return StringUtils.isNotBlank(body);
	}
	
	public boolean hasSelectedBody() {
		return hasBody() && isBodySelected();
	}
	
	public String getSource() {
		return source;
	}
	
	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}

	public boolean isUrlSelected() {
		// The comparison is exact and case-sensitive: "url" or " URL" selects nothing, and a null
		// or blank source makes all three checks false.
		return StringUtils.isNotBlank(source) 
				&& source.equals(Option.URL.name());
	}

	public boolean isBodySelected() {
		return StringUtils.isNotBlank(source) 
				&& source.equals(Option.BODY.name());
	}

	public boolean useExisting() {
		return StringUtils.isNotBlank(source) 
				&& source.equals(Option.USE_EXISTING.name());
	}
}
