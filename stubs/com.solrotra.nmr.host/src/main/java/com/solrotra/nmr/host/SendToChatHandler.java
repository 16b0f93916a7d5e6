/*
 * Stand-in for the NMR desktop application's hand-over of a text to the AI chat (the host is not
 * available): asks for a text and fires property "aichatui" on channel 36, as the host does.
 */
package com.solrotra.nmr.host;

import com.solrotra.nmr.common.system.NmrListeners;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.handlers.HandlerUtil;

public class SendToChatHandler extends AbstractHandler {

    public static final int AICHAT_CHANNEL = 36;

    @Override
    public Object execute(ExecutionEvent event) {
        InputDialog dialog = new InputDialog(HandlerUtil.getActiveShell(event), "Send Text to AI Chat",
                "Text:", "", null);
        if (dialog.open() == Window.OK) {
            NmrListeners.getInstance().firePropertyChange(AICHAT_CHANNEL, "aichatui", null, dialog.getValue());
        }
        return null;
    }
}
