/*
 * Opens SearchKBDialog without blocking on a knowledge base built through
 * KnowledgeBaseManagerTest, whose static setup starts the mock embedding server, then types a
 * query and presses Search. One test closes the dialog while the search is still running; the
 * other uses a keyless group, so the search fails.
 */
package com.solrotra.nmr.aichat.ui;

import static com.solrotra.nmr.aichat.TestUtil.findAll;
import static com.solrotra.nmr.aichat.TestUtil.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrotra.nmr.aichat.manager.AIChatConfigManager;
import com.solrotra.nmr.aichat.manager.KnowledgeBaseManagerTest;
import com.solrotra.nmr.aichat.model.KnowledgeBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The knowledge base's search dialog, on the local embedding server of KnowledgeBaseManagerTest. */
public class SearchKBDialogTest {

	static KnowledgeBase kb;

	@BeforeAll
	static void knowledgeBaseWithAFile() throws Exception {
		// Saving makes this keyed group current, so the embedding requests of the upload are
		// accepted.
		AIChatConfigManager.getInstance().saveConfigGroup("kb", "Test Provider", "m1", "kbkey", "http://unused");
		kb = KnowledgeBaseManagerTest.create("kb-search-dialog");
		KnowledgeBaseManagerTest.add(kb, KnowledgeBaseManagerTest.dataFile("report.pdf"));
	}

	private SearchKBDialog search(String text) {
		SearchKBDialog dialog = new SearchKBDialog(Display.getCurrent().getActiveShell(), kb);
		// Without blocking, open returns at once, so the test can fill in the widgets and press
		// them.
		dialog.setBlockOnOpen(false);
		dialog.open();
		findAll(dialog.getShell(), Text.class, t -> true).get(0).setText(text);
		findAll(dialog.getShell(), Button.class, b -> "Search".equals(b.getText())).get(0)
				.notifyListeners(SWT.Selection, new Event());
		return dialog;
	}

	@Test
	void closingTheDialogBeforeTheResultsArriveDropsThem() {
		// Reselected because the other test leaves the keyless group current, and the test order
		// is not fixed.
		AIChatConfigManager.getInstance().updateCurrentGroup("kb");
		Display display = Display.getCurrent();
		Consumer<RuntimeException> workbenchHandler = display.getRuntimeExceptionHandler();
		List<RuntimeException> errors = new ArrayList<>();
		// Exceptions thrown by UI runnables go into this list instead of the workbench handler,
		// which the finally block restores.
		display.setRuntimeExceptionHandler(errors::add);
		try {
			SearchKBDialog dialog = search("benzene carbon signal");
			// Runs only the events already queued, then closes the dialog while the search is
			// still running.
			while (display.readAndDispatch()) { // "Searching..." is shown
			}
			dialog.close();
			long end = System.currentTimeMillis() + 2000;
			waitUntil(() -> System.currentTimeMillis() > end); // the results arrive after the close
		} finally {
			display.setRuntimeExceptionHandler(workbenchHandler);
		}
		// Results that reach the closed dialog must not raise any exception.
		assertEquals(List.of(), errors);
	}

	@Test
	void aFailedSearchIsShownInPlaceOfTheResults() throws IOException {
		// The empty key makes the server refuse the embedding request.
		AIChatConfigManager.getInstance().saveConfigGroup("nokey", "Test Provider", "m1", "", "http://unused");
		SearchKBDialog dialog = search("benzene carbon signal");
		waitUntil(() -> !findAll(dialog.getShell(), Label.class, l -> l.getText().startsWith("Search failed")).isEmpty());
		assertEquals(0, findAll(dialog.getShell(), Label.class, l -> l.getText().equals("Searching...")).size());
		dialog.close();
	}
}
