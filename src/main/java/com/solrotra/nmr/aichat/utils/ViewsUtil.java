/*
 * Opens, looks up and hides the AI chat view on the active workbench page under one view ID, and
 * returns the display's active shell.
 */
package com.solrotra.nmr.aichat.utils;

import com.solrotra.nmr.aichat.manager.AIChatConfigManager;
import com.solrotra.nmr.aichat.ui.AIChat2View;
import com.solrotra.nmr.consolecomm.log.UILogs;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class ViewsUtil {
	
	public static void closeAIChat2View() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        AIChat2View view = (AIChat2View) page.findView("com.solrotra.nmr.aichat.ui.aichat2view");
        // findView gives null when the view isn't open, so nothing is hidden then.
        if (view != null) {
        	page.hideView(view);
        }
	}

	public static void showAIChatView(String inputText) {
		try {
			// Provider settings are initialised before the view opens, and any exception,
			// including a failed cast, is logged instead of thrown.
			AIChatConfigManager.getInstance().initProviderConfig();
			AIChat2View view = (AIChat2View) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage()
					.showView("com.solrotra.nmr.aichat.ui.aichat2view");
			if (inputText != null) {
				// asyncExec runs the hand-off later on the UI thread, after showView has returned.
				Display.getDefault().asyncExec(() -> {
					view.setInputTextForMS(inputText);
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			UILogs.error("Failed to open the AI chat view: " + e.getMessage());
		}
	}
	
	/**
	 * 获取当前活动页面的shell
	 * @return
	 */
	public static Shell getShell() {
		// This is null when no shell of the display is active.
		return Display.getDefault().getActiveShell();
	}
	
	/**
	 * 获取AIChat2View
	 * @return
	 */
	public static AIChat2View getAIChat2View() {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        return (AIChat2View) page.findView("com.solrotra.nmr.aichat.ui.aichat2view");
	}
	
}
