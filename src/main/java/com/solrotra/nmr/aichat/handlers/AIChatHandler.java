/*
 * Command handler that opens the AI chat view and returns null as the command result. It passes
 * null where the property-change path passes an input value.
 */
package com.solrotra.nmr.aichat.handlers;

import com.solrotra.nmr.aichat.utils.ViewsUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class AIChatHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    ViewsUtil.showAIChatView(null);
    return null;
  }
}
