/*
 * Drives the running workbench: one test runs the open-chat command, the other fires the host's
 * property event, and each then looks for the chat view and its widgets on the active page. After
 * each test the view is closed, so the next one starts without it.
 */
package com.solrotra.nmr.aichat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solrotra.nmr.aichat.ui.AIChat2View;
import com.solrotra.nmr.aichat.utils.ChatCommonUtil;
import com.solrotra.nmr.common.system.NmrListeners;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AIChatHandlerTest {

	private IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@AfterEach
	void closeView() {
		page().hideView(page().findViewReference(AIChat2View.ID));
	}

	@Test
	void commandOpensTheAIChatView() throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		handlers.executeCommand("com.solrotra.nmr.aichat.commands.openAIChat", null);
		assertNotNull(page().findView(AIChat2View.ID));
	}

	@Test
	void textHandedByTheHostOpensTheViewInThePredictionSession() {
		// Event 36 named "aichatui" carries the host's text as its new value, which must switch
		// the chat to the prediction session and show that text.
		NmrListeners.getInstance().firePropertyChange(36, "aichatui", null, "C6H6, 1H NMR: 7.36 (s, 6H)");
		TestUtil.waitUntil(() -> "Predict Molecular Structure".equals(ChatCommonUtil.getInstance().getChatName()));
		Composite root = page().getWorkbenchWindow().getShell();
		// Counts matching Text widgets anywhere under the window's shell, so the handed-over text
		// must appear exactly once.
		assertEquals(1, TestUtil.findAll(root, Text.class, t -> t.getText().equals("C6H6, 1H NMR: 7.36 (s, 6H)")).size());
	}
}
