/*
 * Builds the full HTML pages that the chat panel shows. markdownToHtml renders markdown with the
 * parser and renderer from MarkdownParseConfig, puts a provider and model line above it, and wraps
 * the result in the page that getHtml builds with fixed styles.
 */
package com.solrotra.nmr.aichat.utils;

import com.solrotra.nmr.aichat.config.MarkdownParseConfig;

/**
 * 聊天面板的 HTML：Browser 的整页与 markdown 渲染
 */
public class ChatViewUiUtil {

	private static final String STYLE = "body{margin:0;padding:4px 8px;overflow:hidden;font-family:sans-serif;font-size:13px;"
			+ "background:#ffffff;color:#222222;word-wrap:break-word;}"
			+ "table{border-collapse:collapse;margin:6px 0;}th,td{border:1px solid #c8c8c8;padding:3px 8px;}"
			+ "th{background:#f0f0f0;}pre{background:#f5f5f5;padding:6px;overflow-x:auto;}"
			+ "code{font-family:monospace;}.model{color:#888888;font-size:11px;margin-bottom:4px;}"
			+ ".cursor{color:#888888;}";

	/**
	 * @return 包含 body 的完整 HTML 页面
	 */
	public static String getHtml(String body) {
		// The body is inserted unescaped, so callers must pass ready HTML.
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><style>" + STYLE + "</style></head><body>"
				+ body + "</body></html>";
	}

	/**
	 * 将 markdown 渲染为 HTML 页面，页首注明提供商与模型
	 *
	 * @param streaming 回答仍在流式输出时为 true，末尾显示光标
	 */
	public static String markdownToHtml(String markdown, boolean streaming, String provider, String model) {
		String html = MarkdownParseConfig.getRenderer().render(MarkdownParseConfig.getParser().parse(markdown));
		String header = "<div class=\"model\">" + escape(provider) + " · " + escape(model) + "</div>";
		// While streaming, a cursor span follows the last rendered text to show that the answer is
		// still growing.
		return getHtml(header + html + (streaming ? "<span class=\"cursor\">&#9611;</span>" : ""));
	}

	private static String escape(String text) {
		// Replaces & first so that the entities added next are not escaped a second time: "a<b &
		// c" becomes "a&lt;b &amp; c". Null gives an empty string.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
