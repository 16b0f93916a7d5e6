package com.solrotra.nmr.aichat;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solrotra.nmr.aichat.ui.AIChat2View;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

class AIChatHandlerTest {

	@Test
	void commandOpensTheAIChatView() throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		handlers.executeCommand("com.solrotra.nmr.aichat.commands.openAIChat", null);
		assertNotNull(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(AIChat2View.ID));
	}
}
