package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.interfaces.StreamCallback;
import com.solrotra.nmr.aichat.manager.AIChatConfigManager;
import com.solrotra.nmr.aichat.model.DialogueEntry;
import com.solrotra.nmr.aichat.utils.AIChatUtil;
import com.solrotra.nmr.aichat.utils.ChatViewUiUtil;
import com.solrotra.nmr.aichat.utils.DialogueFileUtils;
import com.solrotra.nmr.aichat.utils.MaxSizeList;
import com.solrotra.nmr.common.system.NmrLog4j;

import java.io.IOException;

import javax.net.ssl.SSLException;

import okhttp3.internal.http2.StreamResetException;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

class ChatContainerViewClosure10 implements StreamCallback {
	private final ChatContainerView view;
	private final MaxSizeList messages;
	private final Browser aiBrowser;
	private final StringBuilder answerBuffer;
	private final String model;
	private final String nameChating;
	private final String message;
	private final StringBuilder thinkingBuffer;
	private final StyledText aiThinkingContent;

	ChatContainerViewClosure10(ChatContainerView view, MaxSizeList messages, Browser aiBrowser,
			StringBuilder answerBuffer, String model, String nameChating, String message,
			StringBuilder thinkingBuffer, StyledText aiThinkingContent) {
		this.view = view;
		this.messages = messages;
		this.aiBrowser = aiBrowser;
		this.answerBuffer = answerBuffer;
		this.model = model;
		this.nameChating = nameChating;
		this.message = message;
		this.thinkingBuffer = thinkingBuffer;
		this.aiThinkingContent = aiThinkingContent;
	}

	@Override
	public void onError(Throwable t) {
		view.chatingFlag = false;
		this.messages.clear();
		final String htmlText = ChatViewUiUtil.getHtml("<span style=\"color: #ff0000\">[ERROR] AI CHAT ERROR: "
				+ t.getMessage() + "</span><br>");
		Display.getDefault()
				.asyncExec(() -> {
					// Connection-level failures are only logged, other errors are shown in the answer area
					if (t instanceof SSLException || t instanceof StreamResetException) {
						view.log.error("AI Chat Error: " + t.getMessage());
					} else if (!this.aiBrowser.isDisposed()) {
						this.aiBrowser.setText(htmlText);
						view.refreshBrowserLayout(this.aiBrowser);
						view.scrollToBottom(false);
					}
	
					view.updateSendIcon();
				});
	}

	@Override
	public void onComplete() {
		view.chatingFlag = false;
		this.messages.add(new AIChatUtil.Message("assistant", this.answerBuffer.toString()));
		final String htmlText = ChatViewUiUtil.markdownToHtml(this.answerBuffer.toString(), false,
				AIChatConfigManager.getInstance().getProvider(), this.model);
		Display.getDefault()
				.asyncExec(() -> {
					if (!this.aiBrowser.isDisposed()) {
						this.aiBrowser.setText(htmlText);
						view.refreshBrowserLayout(this.aiBrowser);
					}
	
					view.updateSendIcon();
					view.createEmptyLineCard();
				});

		try {
			DialogueFileUtils.appendDialogueEntry(this.nameChating,
					new DialogueEntry(this.message, this.thinkingBuffer.toString(),
							this.answerBuffer.toString(), AIChatConfigManager.getInstance().getProvider(),
							this.model));
		} catch (IOException e) {
			NmrLog4j.log().error("failed to save file for ai chat: " + e.getMessage());
		}

	}

	@Override
	public void onChunkReceived(String content) {
		if (!view.chatingFlag)
			return;
		// Remove the thinking area when the answer starts without any reasoning content
		Display.getDefault().asyncExec(() -> {
			if (this.thinkingBuffer.toString().isEmpty() && !this.aiThinkingContent.isDisposed()) {
				Composite parent = this.aiThinkingContent.getParent();
				this.aiThinkingContent.dispose();
				parent.dispose();
			}

		});
		boolean isAnswerFirst = false;
		if (this.answerBuffer.toString().isEmpty()) {
			isAnswerFirst = true;
		}

		this.answerBuffer.append(content);
		view.appendStreamingContent(this.answerBuffer.toString(), this.aiBrowser,
				this.model, isAnswerFirst);
	}

	@Override
	public void onChunkReceivedThinking(String reasoning_content) {
		if (!view.chatingFlag)
			return;
		this.thinkingBuffer.append(reasoning_content);
		view.appendStreamingContent(reasoning_content, this.aiThinkingContent, this.model, false);
	}
}
