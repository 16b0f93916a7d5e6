/*
 * Builds a single flexmark parser and HTML renderer when the class loads, both from the same
 * options with the table-of-contents and table extensions enabled. A document parsed with
 * getParser can then be rendered to HTML, tables included, with getRenderer.
 */
package com.solrotra.nmr.aichat.config;

import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.toc.TocExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.Arrays;

public class MarkdownParseConfig {
    // 初始化静态常量（使用 static 代码块）
    private static Parser parser = null;
    private static HtmlRenderer renderer = null;
	static {
	    MutableDataSet options = new MutableDataSet();
	    options.set(Parser.EXTENSIONS, Arrays.asList(
	        TocExtension.create(),
	        TablesExtension.create()
	    ));
	    // The parser and renderer are built from the same options so that the renderer has HTML
	    // output for the extension nodes the parser produces.
	    parser = Parser.builder(options).build();
	    renderer = HtmlRenderer.builder(options).build();
	}

    // 提供获取实例的静态方法
    public static Parser getParser() {
        return parser;
    }

    public static HtmlRenderer getRenderer() {
        return renderer;
    }
}
