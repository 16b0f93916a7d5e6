/*
 * Helpers for the tests. waitUntil pumps the SWT event loop of the calling thread until a
 * condition holds, findAll walks a widget tree, and sse builds a MockWebServer body of streamed
 * chat deltas ended by [DONE].
 */
package com.solrotra.nmr.aichat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** Helpers of the tests: event loop, widget look-up, server-sent events. */
public class TestUtil {

	/** Runs the event loop until the condition holds (at most 15 s). */
	public static void waitUntil(BooleanSupplier condition) {
		// Display.getCurrent() is non-null only on a UI thread, so waitUntil must be called from
		// one.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// When no event is pending, a 20 ms timer wakes sleep(), so the condition and the
				// deadline are checked again even if nothing else happens.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		assertTrue(condition.getAsBoolean(), "condition not reached in time");
	}

	public static <T extends Control> List<T> findAll(Composite root, Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<>();
		// The search is depth-first and does not test the root itself; a match that is also a
		// Composite is still searched inside.
		for (Control child : root.getChildren()) {
			if (type.isInstance(child) && filter.test(type.cast(child))) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(findAll((Composite) child, type, filter));
			}
		}
		return found;
	}

	/** A streamed chat answer: each pair is a delta field and its text. */
	public static MockResponse sse(String... fieldsAndTexts) {
		StringBuilder body = new StringBuilder();
		// Arguments come in pairs, so sse("content", "A1") gives data:
		// {"choices":[{"delta":{"content":"A1"}}]} followed by data: [DONE].
		for (int i = 0; i < fieldsAndTexts.length; i += 2) {
			body.append("data: {\"choices\":[{\"delta\":{\"").append(fieldsAndTexts[i]).append("\":")
					.append(quote(fieldsAndTexts[i + 1])).append("}}]}\n\n");
		}
		body.append("data: [DONE]\n\n");
		return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body.toString());
	}

	private static String quote(String text) {
		// Backslashes are escaped first, so the backslashes added for quotes and newlines are not
		// doubled.
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
