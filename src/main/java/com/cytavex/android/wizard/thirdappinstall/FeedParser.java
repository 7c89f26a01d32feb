/*
 * Parses a feed into a list of Apps and a message string.
 */
package com.cytavex.android.wizard.thirdappinstall;

import java.util.List;

public interface FeedParser {
	public List<App> parse();
	public String parse_msg();
}
