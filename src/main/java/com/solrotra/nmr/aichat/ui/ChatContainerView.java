/*
 * Builds and drives an SWT chat panel: question cards, answer cards that pair a thinking text with
 * a Browser of rendered markdown, a send/stop toggle, clearing, and pop-up menus for the model and
 * the knowledge base. Sending shows both cards, sets chatingFlag and starts a worker thread that
 * may wrap the question with knowledge-base passages before calling aiChatUtil.streamChat with the
 * context in messages. AnswerStreamCallback accumulates the streamed chunks and posts each widget
 * change through Display.asyncExec. On completion it adds the answer to messages and to the
 * session file that loadSession replays. createChatContainerView must run first, since every other
 * method uses the ui it builds.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.interfaces.StreamCallback;
import com.solrotra.nmr.aichat.language.Messages;
import com.solrotra.nmr.aichat.manager.AIChatConfigManager;
import com.solrotra.nmr.aichat.manager.KnowledgeBaseManager;
import com.solrotra.nmr.aichat.model.DialogueEntry;
import com.solrotra.nmr.aichat.model.KnowledgeBase;
import com.solrotra.nmr.aichat.model.VectorChunk;
import com.solrotra.nmr.aichat.utils.AIChatUtil;
import com.solrotra.nmr.aichat.utils.ChatCommonUtil;
import com.solrotra.nmr.aichat.utils.ChatViewUiUtil;
import com.solrotra.nmr.aichat.utils.DialogueFileUtils;
import com.solrotra.nmr.aichat.utils.MaxSizeList;
import com.solrotra.nmr.common.system.NmrLog4j;
import com.solrotra.nmr.common.ui.util.ResourcesBuffer;
import com.solrotra.nmr.consolecomm.log.UILogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import okhttp3.internal.http2.StreamResetException;

import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 聊天面板：消息卡片、输入框、发送/停止、清空、模型与知识库选择
 */
public class ChatContainerView {

	private static final String PLUGIN_ID = "com.solrotra.nmr.aichat";

	/** 知识库对话时附带的最相似文本块数 */
	private static final int KB_TOP_K = 5;

	/**
	 * Used by AnswerStreamCallback.onError for connection-level failures, which are logged instead
	 * of shown.
	 */
	final Logger log = NmrLog4j.log();

	/**
	 * Written by the UI thread and by the callback's thread, and read on both; volatile so each
	 * side sees the latest value.
	 */
	volatile boolean chatingFlag = false;

	private final Composite parent;

	/**
	 * Null until createChatContainerView runs.
	 */
	private ChatUIBuilder.ChatUIElements ui;

	/**
	 * Conversation context sent with each request, as user and assistant turns holding the
	 * questions as typed; it is cleared by the clear button, loadSession and onError.
	 */
	private final MaxSizeList messages = new MaxSizeList();

	/**
	 * The same instance runs streamChat and is told to stop by stopChat.
	 */
	private final AIChatUtil aiChatUtil = new AIChatUtil();

	/**
	 * Null means plain chat without passages.
	 */
	private KnowledgeBase selectedKB = null;

	/**
	 * Time of the last answer render, used by appendStreamingContent to throttle.
	 */
	private long lastRenderTime = 0;

	/** 当前弹出的模型或知识库菜单，再次弹出前释放 */
	private Menu popupMenu;

	/**
	 * Stores the parent only; no widgets exist until createChatContainerView.
	 */
	public ChatContainerView(Composite parent) {
		this.parent = parent;
	}

	public void createChatContainerView() {
		ui = new ChatUIBuilder().buildChatUI(parent);
		ui.messageScroller.setExpandHorizontal(true);
		// Each resize re-widths every card through updateLayout.
		ui.messageScroller.addListener(SWT.Resize, e -> updateLayout());

		ui.sendIconLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// One label both sends and stops, depending on chatingFlag; updateSendIcon swaps
				// its image to match.
				if (chatingFlag) {
					stopChat();
				} else {
					sendMessage();
				}
			}
		});
		ui.clearIconLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Clears both the cards and the context; the session file is not touched here, so
				// refresh() shows the saved entries again.
				if (MessageDialog.openConfirm(parent.getShell(), Messages.clear, Messages.tip_remove_chat)) {
					clearAllCards();
					messages.clear();
				}
			}
		});
		ui.modelLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showModelMenu();
			}
		});
		ui.knowledgeBaseLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				showKnowledgeBaseMenu();
			}
		});
		ui.fileIconLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (ui.fileIconLabel.isEnabled() && selectedKB != null) {
					uploadFiles();
				}
			}
		});
		initModel();
	}

	// ******************************** send / stop ********************************

	private void sendMessage() {
		// Whitespace-only input sends nothing and leaves the field as it is.
		String message = ui.inputText.getText().trim();
		if (message.isEmpty()) {
			return;
		}
		ui.inputText.setText("");
		// The session name is read now, so the answer is saved to the session that was active at
		// send time.
		String nameChating = ChatCommonUtil.getInstance().getChatName();
		String model = AIChatConfigManager.getInstance().getCurrentModel();

		createQuestionCard(message);
		Composite aiCard = createAnswerCard(model);
		// Widgets come back through the keys that createAnswerCard set.
		StyledText aiThinkingContent = (StyledText) aiCard.getData("thinking");
		Browser aiBrowser = (Browser) aiCard.getData("browser");
		scrollToBottom(true);

		// Taken before the current question is added to messages; the worker thread adds the
		// question, possibly wrapped in a knowledge-base prompt, to this list itself.
		List<AIChatUtil.Message> request = messages.getMessages();
		// messages keeps the question as typed, without passages.
		messages.add(new AIChatUtil.Message("user", message));
		AnswerStreamCallback callback = new AnswerStreamCallback(this, messages, aiBrowser,
				new StringBuilder(), model, nameChating, message, new StringBuilder(), aiThinkingContent);
		// Captured so that a base chosen while the request runs does not change it.
		KnowledgeBase kb = selectedKB;

		// Set on the UI thread before the thread starts, so the send label already acts as stop.
		chatingFlag = true;
		updateSendIcon();
		new Thread(() -> {
			try {
				// The knowledge-base lookup needs an embedding of the question and therefore runs
				// here, off the UI thread.
				String question = kb == null ? message : buildKnowledgeBasePrompt(kb, message);
				request.add(new AIChatUtil.Message("user", question));
				aiChatUtil.streamChat(request, callback);
			} catch (Exception e) {
				// Any failure, including one in the lookup, goes through onError, which clears
				// chatingFlag and restores the send icon.
				callback.onError(e);
			}
		}, "AI chat request").start();
	}

	/**
	 * 将知识库中最相似的文本块与问题组合为提示词
	 */
	private String buildKnowledgeBasePrompt(KnowledgeBase kb, String question) {
		// Without an embedding, the question goes out unchanged.
		float[] vector = KnowledgeBaseManager.getInstance().getVetorFloat(question);
		if (vector == null) {
			return question;
		}
		List<VectorChunk> chunks = KnowledgeBaseManager.getInstance().findSimilarChunkByKBId(vector, kb.getId(), KB_TOP_K);
		// Each chunk becomes its document name in brackets, a line break, then its content, and
		// chunks are separated by a blank line; no matches give an empty passage string.
		String passages = chunks.stream()
				.map(chunk -> "[" + chunk.getDocumentName() + "]\n" + chunk.getContent())
				.collect(Collectors.joining("\n\n"));
		// NLS.bind puts the passages in {0} and the question in {1} of the message template.
		return NLS.bind(Messages.knowledge_base_prompt, passages, question);
	}

	private void stopChat() {
		// Clearing chatingFlag also makes the callback drop any chunks that still arrive.
		aiChatUtil.stop();
		chatingFlag = false;
		updateSendIcon();
	}

	void updateSendIcon() {
		// Called from posted runnables, which may run after the panel is gone.
		if (ui.sendIconLabel.isDisposed()) {
			return;
		}
		ui.sendIconLabel.setImage(ResourcesBuffer.getImage(PLUGIN_ID,
				chatingFlag ? "resource/icon/stop32.png" : "resource/icon/send32.png"));
		ui.sendIconLabel.setToolTipText(chatingFlag ? "Stop" : Messages.Send);
	}

	// ******************************** cards ********************************

	private Composite createCard(int red, int green, int blue) {
		Composite card = new Composite(ui.messageContainer, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		// Initial width comes from the viewport; updateLayout resets it on every relayout.
		data.widthHint = cardWidth();
		card.setLayoutData(data);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 8;
		card.setLayout(layout);
		card.setBackground(ResourcesBuffer.getColor(red, green, blue));
		return card;
	}

	private StyledText createText(Composite card, String text, int red, int green, int blue) {
		StyledText styledText = new StyledText(card, SWT.WRAP | SWT.READ_ONLY);
		styledText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		styledText.setBackground(card.getBackground());
		styledText.setForeground(ResourcesBuffer.getColor(red, green, blue));
		styledText.setText(text);
		return styledText;
	}

	private void createQuestionCard(String question) {
		Composite card = createCard(225, 236, 250);
		createText(card, question, 30, 30, 30);
		ui.messageContainer.addManagedControl(card);
	}

	/**
	 * 回答卡片：思考过程（StyledText，位于自己的容器中）与回答（Browser）
	 */
	private Composite createAnswerCard(String model) {
		Composite card = createCard(255, 255, 255);
		// The thinking text sits in its own composite, so disposing the StyledText's parent
		// removes the whole thinking area, as showEntry and onChunkReceived do.
		Composite thinkingArea = new Composite(card, SWT.NONE);
		thinkingArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		thinkingArea.setLayout(new GridLayout(1, false));
		thinkingArea.setBackground(card.getBackground());
		card.setData("thinking", createText(thinkingArea, "", 130, 130, 130));

		Browser browser = new Browser(card, SWT.NONE);
		GridData browserData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// Placeholder height until refreshBrowserLayout measures the page.
		browserData.heightHint = 30;
		browser.setLayoutData(browserData);
		browser.setText(ChatViewUiUtil.markdownToHtml("", true, AIChatConfigManager.getInstance().getProvider(), model));
		// setText loads the page asynchronously, so the height is measured again each time a load
		// completes.
		browser.addProgressListener(new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				refreshBrowserLayout(browser);
			}
		});
		card.setData("browser", browser);
		ui.messageContainer.addManagedControl(card);
		return card;
	}

	void createEmptyLineCard() {
		// Posted from onComplete, possibly after the panel was disposed.
		if (ui.messageContainer.isDisposed()) {
			return;
		}
		Composite line = new Composite(ui.messageContainer, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.heightHint = 12;
		line.setLayoutData(data);
		line.setBackground(ui.messageContainer.getBackground());
		ui.messageContainer.addManagedControl(line);
		updateLayout();
	}

	private void showEntry(DialogueEntry entry) {
		createQuestionCard(entry.getQuestion());
		Composite aiCard = createAnswerCard(entry.getModel());
		StyledText thinking = (StyledText) aiCard.getData("thinking");
		if (entry.getThinking() == null || entry.getThinking().isEmpty()) {
			// With no saved reasoning, the thinking wrapper is removed.
			thinking.getParent().dispose();
		} else {
			thinking.setText(entry.getThinking());
		}
		((Browser) aiCard.getData("browser")).setText(
				ChatViewUiUtil.markdownToHtml(entry.getAnswer(), false, entry.getProvider(), entry.getModel()));
		// Spacer after each replayed exchange, matching what onComplete adds after a live answer.
		createEmptyLineCard();
	}

	// ******************************** streaming ********************************

	/**
	 * 显示流式回答（整段 markdown 渲染到 Browser），在界面线程中执行
	 */
	void appendStreamingContent(String answer, Browser browser, String model, boolean isAnswerFirst) {
		// Renders at most once per 150 ms, except for an answer's first chunk. Example: chunks at
		// 0, 100 and 160 ms render at 0, skip at 100 (100 < 150) and render at 160. The full
		// buffer is converted each time, so skipped text appears in the next render, and
		// onComplete renders the complete answer.
		long now = System.currentTimeMillis();
		if (!isAnswerFirst && now - lastRenderTime < 150) {
			return;
		}
		lastRenderTime = now;
		// Markdown conversion happens on the calling thread; only setText is posted.
		String html = ChatViewUiUtil.markdownToHtml(answer, true, AIChatConfigManager.getInstance().getProvider(), model);
		Display.getDefault().asyncExec(() -> {
			// Renders queued before stopChat or onComplete cleared chatingFlag are dropped here;
			// the final render in onComplete does not check the flag.
			if (!browser.isDisposed() && chatingFlag) {
				browser.setText(html);
				refreshBrowserLayout(browser);
				scrollToBottom(false);
			}
		});
	}

	/**
	 * 追加思考过程的片段，在界面线程中执行
	 */
	void appendStreamingContent(String reasoning, StyledText thinking, String model, boolean isAnswerFirst) {
		// Not throttled: each reasoning fragment is appended as it arrives.
		Display.getDefault().asyncExec(() -> {
			if (!thinking.isDisposed()) {
				thinking.append(reasoning);
				updateLayout();
				scrollToBottom(false);
			}
		});
	}

	/**
	 * Browser 的高度跟随其内容
	 */
	void refreshBrowserLayout(Browser browser) {
		if (browser.isDisposed()) {
			return;
		}
		// The page height is read by script; loading after setText is asynchronous, so the
		// progress listener measures again once the load completes.
		Object height = browser.evaluate("return document.body ? document.body.scrollHeight : 0;");
		// A non-number result keeps the previous heightHint; a measured 312 becomes 316.
		if (height instanceof Number) {
			((GridData) browser.getLayoutData()).heightHint = ((Number) height).intValue() + 4;
		}
		updateLayout();
	}

	private int cardWidth() {
		// Viewport width less 20, never below 100: a width of 600 gives 580, and 50 gives 100.
		return Math.max(ui.messageScroller.getClientArea().width - 20, 100);
	}

	private void updateLayout() {
		if (ui.messageContainer.isDisposed()) {
			return;
		}
		// Measured before the relayout: if the view was within 50 px of the bottom, it stays
		// pinned to the new bottom after the content grows.
		boolean atBottom = bottomOrigin() - ui.messageScroller.getOrigin().y < 50;
		int width = cardWidth();
		// Every child must carry GridData, as createCard and createEmptyLineCard set; widths
		// follow the viewport so that text rewraps.
		for (Control child : ui.messageContainer.getChildren()) {
			((GridData) child.getLayoutData()).widthHint = width;
		}
		ui.messageContainer.layout(true, true);
		// The preferred size at viewport width gives wrapped text its real height, so the scroll
		// range fits the content.
		ui.messageScroller.setMinSize(ui.messageContainer.computeSize(ui.messageScroller.getClientArea().width, SWT.DEFAULT));
		if (atBottom) {
			ui.messageScroller.setOrigin(0, bottomOrigin());
		}
	}

	private int bottomOrigin() {
		// Largest vertical origin: content height minus viewport height, floored at 0. Content of
		// 1000 in a viewport of 400 gives 600, and content shorter than the viewport gives 0.
		return Math.max(ui.messageContainer.getSize().y - ui.messageScroller.getClientArea().height, 0);
	}

	// ******************************** session ********************************

	/**
	 * 载入当前会话
	 *
	 * @param isClear 先清空面板
	 * @param isLoadHistory 显示会话已保存的问答并据此重建上下文；为 false 时面板与上下文从空开始
	 */
	public void loadSession(boolean isClear, boolean isLoadHistory) {
		if (isClear) {
			clearAllCards();
		}
		// Context is reset even when isLoadHistory is false; with isClear false, the old cards
		// stay on screen but are no longer context.
		messages.clear();
		if (isLoadHistory) {
			try {
				// Each saved entry is replayed as cards and as a user/assistant pair, so the next
				// request carries the whole history with the plain questions.
				for (DialogueEntry entry : DialogueFileUtils.getDialogueEntries(ChatCommonUtil.getInstance().getChatName())) {
					showEntry(entry);
					messages.add(new AIChatUtil.Message("user", entry.getQuestion()));
					messages.add(new AIChatUtil.Message("assistant", entry.getAnswer()));
				}
			} catch (IOException e) {
				// Entries shown before the failure stay on screen and in messages.
				UILogs.error("failed to load the session: " + e.getMessage());
			}
		}
		initModel();
		updateLayout();
		scrollToBottom(true);
	}

	public void refresh() {
		loadSession(true, true);
	}

	/**
	 * Disposes every child, spacers included, but leaves messages; the clear button empties the
	 * context separately.
	 */
	public void clearAllCards() {
		for (Control child : ui.messageContainer.getChildren()) {
			child.dispose();
		}
		updateLayout();
	}

	public void initModel() {
		ui.modelLabel.setText(AIChatConfigManager.getInstance().getCurrentModel());
		// Relayout so the label fits the new model name.
		ui.buttonComposite.layout();
	}

	public void scrollToTop() {
		ui.messageScroller.setOrigin(0, 0);
	}

	/**
	 * @param force 为 false 时只在已接近底部时滚动，不打断正在向上阅读的用户
	 */
	public void scrollToBottom(boolean force) {
		if (ui.messageScroller.isDisposed()) {
			return;
		}
		int bottom = bottomOrigin();
		// Without force, it only follows when within 200 px of the bottom: with a bottom of 600,
		// an origin of 450 scrolls (150 < 200) and 300 does not.
		if (force || bottom - ui.messageScroller.getOrigin().y < 200) {
			ui.messageScroller.setOrigin(0, bottom);
		}
	}

	public void setInputTextForMS(String value) {
		// Replaces any typed text instead of appending.
		ui.inputText.setText(value);
		ui.inputText.setFocus();
	}

	// ******************************** model ********************************

	private void showModelMenu() {
		Menu menu = newPopupMenu(ui.modelLabel);
		String current = AIChatConfigManager.getInstance().getCurrentModel();
		// The model list is one comma-separated string; entries are trimmed and blanks are
		// skipped, so "a, b,,c" gives a, b and c.
		for (String model : AIChatConfigManager.getInstance().getModel().split(",")) {
			String name = model.trim();
			if (name.isEmpty()) {
				continue;
			}
			MenuItem item = new MenuItem(menu, SWT.RADIO);
			item.setText(name);
			item.setSelection(name.equals(current));
			item.addListener(SWT.Selection, e -> {
				// sendMessage reads the current model at send time, so the change applies from the
				// next question.
				AIChatConfigManager.getInstance().setCurrentModel(name);
				initModel();
			});
		}
		menu.setVisible(true);
	}

	private Menu newPopupMenu(Control owner) {
		// Only the latest pop-up menu is kept; the previous one is disposed here, not when it
		// closes.
		if (popupMenu != null) {
			popupMenu.dispose();
		}
		popupMenu = new Menu(owner);
		return popupMenu;
	}

	// ******************************** knowledge base ********************************

	private void showKnowledgeBaseMenu() {
		Menu menu = newPopupMenu(ui.knowledgeBaseLabel);
		MenuItem none = new MenuItem(menu, SWT.RADIO);
		none.setText("None");
		none.setSelection(selectedKB == null);
		none.addListener(SWT.Selection, e -> selectKnowledgeBase(null));
		for (KnowledgeBase kb : KnowledgeBaseManager.getInstance().getKBList()) {
			MenuItem item = new MenuItem(menu, SWT.RADIO);
			item.setText(kb.getName());
			// Bases are matched by id, not by object identity.
			item.setSelection(selectedKB != null && kb.getId().equals(selectedKB.getId()));
			item.addListener(SWT.Selection, e -> selectKnowledgeBase(kb));
		}
		menu.setVisible(true);
	}

	void selectKnowledgeBase(KnowledgeBase kb) {
		// Affects only later questions, because sendMessage captures selectedKB before its worker
		// thread starts.
		selectedKB = kb;
		ui.knowledgeBaseLabel.setImage(ResourcesBuffer.getImage(PLUGIN_ID,
				kb != null ? "resource/icon/knowledgeActive24.png" : "resource/icon/knowledgeUnActive24.png"));
		ui.knowledgeBaseLabel.setToolTipText(kb != null ? kb.getName() : Messages.Select_Knowledge_Base);
		ui.buttonComposite.setData("isSelectKB", kb != null);
		// Uploading needs a selected base; the file icon's listener checks selectedKB as well.
		ui.fileIconLabel.setEnabled(kb != null);
		refreshFileList();
	}

	private void refreshFileList() {
		// Rows are rebuilt from scratch on each call.
		for (Control child : ui.fileListContainer.getChildren()) {
			child.dispose();
		}
		if (selectedKB != null) {
			for (String fileName : KnowledgeBaseManager.getInstance().getkbFileNamesByKBId(selectedKB.getId())) {
				Composite fileItem = new Composite(ui.fileListContainer, SWT.BORDER);
				GridLayout layout = new GridLayout(2, false);
				layout.marginHeight = 1;
				fileItem.setLayout(layout);
				new Label(fileItem, SWT.NONE).setText(fileName);
				Label removeLabel = new Label(fileItem, SWT.NONE);
				removeLabel.setImage(ResourcesBuffer.getImage(PLUGIN_ID, "resource/icon/delete16.png"));
				removeLabel.setToolTipText(Messages.delete);
				removeLabel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseUp(MouseEvent e) {
						if (!KnowledgeBaseManager.getInstance().deleteVectorChunkByFileNameAndKBId(selectedKB.getName(), fileName)) {
							UILogs.error(Messages.knowledge_base_error_remove + ": " + fileName);
						}
						// The list is rebuilt whether or not the removal succeeded.
						refreshFileList();
					}
				});
			}
		}
		// Width floored at 100, so a narrow or unsized scroller still yields a preferred height.
		Point size = ui.fileListContainer.computeSize(Math.max(ui.fileScroller.getClientArea().width, 100), SWT.DEFAULT);
		ui.fileScroller.setMinSize(size);
		// The file list shows at most 60 px and is hidden when no base is selected; the input area
		// is 150 px plus that height. A 45 px list gives 45 and 195, and a 90 px list gives 60 and
		// 210.
		int fileListHeight = selectedKB != null ? Math.min(size.y, 60) : 0;
		((GridData) ui.fileScroller.getLayoutData()).heightHint = fileListHeight;
		// the input area grows by the file list's height
		((GridData) ui.inputWrapper.getParent().getLayoutData()).heightHint = 150 + fileListHeight;
		// Relayout two levels up so the changed height hints take effect.
		ui.inputWrapper.getParent().getParent().layout(true, true);
	}

	private void uploadFiles() {
		FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.OPEN | SWT.MULTI);
		fileDialog.setText(Messages.select_files_to_upload);
		fileDialog.setFilterExtensions(new String[] { "*.pdf;*.docx;*.doc;*.pptx;*.ppt;*.xlsx;*.xls;*.md;*.txt" });
		// open returns null when the dialog is cancelled.
		if (fileDialog.open() == null) {
			return;
		}
		// Base captured now, so switching bases during the upload does not redirect the files.
		KnowledgeBase kb = selectedKB;
		List<File> files = new ArrayList<>();
		for (String name : fileDialog.getFileNames()) {
			// getFileNames gives names relative to the chosen folder, so each is joined with
			// getFilterPath.
			files.add(new File(fileDialog.getFilterPath(), name));
		}
		// Runs as an Eclipse Job off the UI thread, passing each file in turn to processDocuUpload
		// with the job's monitor.
		Job job = new Job(Messages.knowledge_base_uploading) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				for (File file : files) {
					try {
						KnowledgeBaseManager.getInstance().processDocuUpload(file, kb, monitor);
					} catch (IllegalStateException e) {
						UILogs.error(Messages.knowledge_base_error_upload + ": " + e.getMessage());
					}
				}
				// The file list is refreshed on the UI thread once, after all files.
				Display.getDefault().asyncExec(() -> {
					if (!ui.fileListContainer.isDisposed()) {
						refreshFileList();
					}
				});
				return Status.OK_STATUS;
			}
		};
		// A user job, so the platform shows its progress to the user.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * 一次回答的流式回调：思考过程与回答逐段显示，完成时存入会话文件
	 */
	private static class AnswerStreamCallback implements StreamCallback {
		/**
		 * The class is static, so the view is reached only through this field, for chatingFlag,
		 * log and the UI helpers.
		 */
		private final ChatContainerView view;
		/**
		 * Same instance as the view's messages, so the answer added on completion becomes context
		 * for the next question.
		 */
		private final MaxSizeList messages;
		private final Browser aiBrowser;
		/**
		 * Holds the whole answer so far; each render and the saved entry use the full text.
		 */
		private final StringBuilder answerBuffer;
		private final String model;
		private final String nameChating;
		/**
		 * The question as typed, saved without any knowledge-base passages.
		 */
		private final String message;
		/**
		 * The whole reasoning text, kept for the saved entry and to tell whether any reasoning has
		 * arrived.
		 */
		private final StringBuilder thinkingBuffer;
		private final StyledText aiThinkingContent;

		AnswerStreamCallback(ChatContainerView view, MaxSizeList messages, Browser aiBrowser,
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
			// Cleared first, so any later chunk callbacks return early.
			view.chatingFlag = false;
			// The whole context is dropped, so the next question starts without history while the
			// cards stay on screen; nothing is written to the session file.
			this.messages.clear();
			final String htmlText = ChatViewUiUtil.getHtml("<span style=\"color: #ff0000\">[ERROR] AI CHAT ERROR: "
					+ t.getMessage() + "</span><br>");
			Display.getDefault()
					.asyncExec(() -> {
						// Connection-level failures are only logged, other errors are shown in the answer area
						if (t instanceof SSLException || t instanceof StreamResetException) {
							view.log.error("AI Chat Error: " + t.getMessage());
						} else if (!this.aiBrowser.isDisposed()) {
							// Replaces any partial answer shown so far with the error line.
							this.aiBrowser.setText(htmlText);
							view.refreshBrowserLayout(this.aiBrowser);
							view.scrollToBottom(false);
						}
		
						// Runs for both kinds of error, so the send icon comes back.
						view.updateSendIcon();
					});
		}

		@Override
		public void onComplete() {
			// Cleared before the final render is posted, so throttled renders still queued skip
			// themselves and this one shows the complete answer.
			view.chatingFlag = false;
			// The assistant turn is added only on success, pairing with the user turn that
			// sendMessage added.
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
						// A spacer goes after the answer, as showEntry does for replayed entries.
						view.createEmptyLineCard();
					});

			// Saved on the callback's thread; the provider is read now, while the model is the one
			// used at send time.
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
			// After stopChat or an error, remaining chunks are dropped.
			if (!view.chatingFlag)
				return;
			// Remove the thinking area when the answer starts without any reasoning content
			Display.getDefault().asyncExec(() -> {
				// Posted on every chunk, but only the first run finds the thinking text
				// undisposed; an answer that starts without reasoning loses its thinking area, and
				// later fragments are skipped by the disposed check in appendStreamingContent.
				if (this.thinkingBuffer.toString().isEmpty() && !this.aiThinkingContent.isDisposed()) {
					Composite parent = this.aiThinkingContent.getParent();
					this.aiThinkingContent.dispose();
					parent.dispose();
				}

			});
			boolean isAnswerFirst = false;
			// True only for the first answer chunk, which bypasses the 150 ms throttle so that
			// text appears at once.
			if (this.answerBuffer.toString().isEmpty()) {
				isAnswerFirst = true;
			}

			// The full buffer, not the new fragment, is rendered each time.
			this.answerBuffer.append(content);
			view.appendStreamingContent(this.answerBuffer.toString(), this.aiBrowser,
					this.model, isAnswerFirst);
		}

		@Override
		public void onChunkReceivedThinking(String reasoning_content) {
			if (!view.chatingFlag)
				return;
			// The buffer keeps the whole reasoning for saving, while only the new fragment is
			// appended to the widget.
			this.thinkingBuffer.append(reasoning_content);
			view.appendStreamingContent(reasoning_content, this.aiThinkingContent, this.model, false);
		}
	}
}
