/*
 * Builds an Eclipse view that holds four panels (chat, session manager, knowledge base and
 * settings) in one StackLayout, and switches between them by changing which panel is on top.
 * createPartControl builds all four panels once. The chat panel gets a menu bar of icon buttons,
 * the chat area and a small footer, and then initSession chooses a current session. The current
 * session name lives in the ChatCommonUtil singleton. Each path that changes the session first
 * sets that name, then calls chatArea.loadSession, then refreshes the header label. Session names
 * are validated, created and renamed through DialogueFileUtils.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.language.Messages;
import com.solrotra.nmr.aichat.utils.ChatCommonUtil;
import com.solrotra.nmr.aichat.utils.DialogueFileUtils;
import com.solrotra.nmr.common.ui.util.ResourcesBuffer;
import com.solrotra.nmr.consolecomm.log.UILogs;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class AIChat2View extends ViewPart {
	
	public static final String ID = "com.solrotra.nmr.aichat.ui.aichat2view";
	
	private Composite mainContainer;
	/**
	 * Only one of the four containers is visible at a time. Each switch method sets topControl and
	 * then calls mainContainer.layout(), because without that call the new top control is not
	 * shown.
	 */
	private StackLayout mainStack;
	
	private Composite chatContainer;
	private Composite sessionManagerContainer;
	private Composite settingsContainer;
	private Composite knowledgeBaseContainer;
	
	/**
	 * These four area objects are assigned only inside createPartControl. Until then they are
	 * null, so the switch methods and getChatArea depend on the part already being created.
	 */
	private ChatContainerView chatArea;
	private SessionManagerContainerView sessionManagerArea;
	private KnowledgeBaseContainerView knowledgeBaseArea;
	private SettingContainerView settingArea;
	
	/**
	 * Created in createMenuBar; updateSessionLabel checks it for null and disposal before writing
	 * to it.
	 */
	private Label sessionLabel;

	@Override
	public void createPartControl(Composite parent) {
		mainContainer = new Composite(parent, SWT.NONE);
		mainStack = new StackLayout();
		mainContainer.setLayout(mainStack);
		
		// The chat container is built first. Its builder calls initSession, which needs both
		// chatArea and sessionLabel to exist, and both are created inside it.
		chatContainer = createChatContainerView(mainContainer);
		sessionManagerContainer = createSessionManagerContainer(mainContainer);
		knowledgeBaseContainer = createKnowledgeBaseContainer(mainContainer);
		settingsContainer = createSettingsContainer(mainContainer);
		
		// The chat panel is the one shown at start-up; the layout call makes the StackLayout apply
		// this choice.
		mainStack.topControl = chatContainer;
		mainContainer.layout();
	}
	
	private Composite createChatContainerView(Composite composite) {
		Composite chatContainer = new Composite(composite, SWT.NONE);
		// A single-column grid with zero margins and spacing stacks the menu bar, chat area and
		// footer edge to edge.
		GridLayout chatGridLayout = new GridLayout(1,false);
		chatGridLayout.marginHeight = 0;
		chatGridLayout.marginWidth = 0;
		chatGridLayout.verticalSpacing = 0;
		chatContainer.setLayout(chatGridLayout);
		chatContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
	    // Create menu
		createMenuBar(chatContainer);
		chatArea = new ChatContainerView(chatContainer);
		chatArea.createChatContainerView();
		createFootTextArea(chatContainer);
		
		// This must run after createMenuBar and the chatArea setup above, because it loads the
		// session into chatArea and writes sessionLabel.
		initSession();
		
		return chatContainer;
	}
	
	private Composite createSessionManagerContainer(Composite composite) {
		Composite container = new Composite(composite, SWT.NONE);
		container.setLayout(new GridLayout(1,false));
		
		sessionManagerArea = new SessionManagerContainerView(container);
		sessionManagerArea.createSessionManagerContainerView();
		return container;
	}
	
	private Composite createKnowledgeBaseContainer(Composite composite) {
		Composite container = new Composite(composite, SWT.NONE);
		container.setLayout(new GridLayout(1,false));
		
		knowledgeBaseArea = new KnowledgeBaseContainerView(container);
		knowledgeBaseArea.createKnowledgeBaseContainer();
		return container;
	}
	
	private Composite createSettingsContainer(Composite composite) {
		Composite container = new Composite(composite, SWT.NONE);
		// Unlike the other panels, the settings panel uses a two-column grid.
		container.setLayout(new GridLayout(2,false));
		
		settingArea = new SettingContainerView(container);
		settingArea.createSettingContainer();
		return container;
	}
	
	// Upper menu settings
	private void createMenuBar(Composite chatContainer) {
		Color bgColor = ResourcesBuffer.getColor(240, 240, 240);
		Composite menuBar = new Composite(chatContainer, SWT.NONE);
		menuBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Two columns: the session label on the left takes the spare width, and the button group
		// sits on the right. The separator fills a second row across both columns.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
	    layout.marginWidth = 10;
	    layout.verticalSpacing = 0;
	    menuBar.setLayout(layout);
	    menuBar.setBackground(bgColor);
	    
	    sessionLabel = new Label(menuBar, SWT.NONE);
	    sessionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
	    
	    createButtonGroup(menuBar, bgColor);
	    
	    // 添加分隔线
	    Label separator = new Label(menuBar, SWT.SEPARATOR | SWT.HORIZONTAL);
	    GridData sepData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
	    sepData.horizontalSpan = 2;
	    // A height hint of 1 keeps the separator to a thin line rather than a full row of label
	    // height.
	    sepData.heightHint = 1;
	    separator.setLayoutData(sepData);
	    separator.setBackground(ResourcesBuffer.getColor(200, 200, 200));
	}
	
	private void createButtonGroup(Composite menuBar, Color bgColor) {
		Composite buttonGroup = new Composite(menuBar, SWT.NONE);
		buttonGroup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonGroup.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		// Top button
		Button topButton = new Button(buttonGroup, SWT.FLAT);
		topButton.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/top16.png"));
		topButton.setToolTipText(Messages.to_top);
		topButton.setBackground(ResourcesBuffer.getColor(240, 240, 240));
		topButton.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
		        chatArea.scrollToTop();
		    }
		});
				
		// Bottom button
		Button bottomButton = new Button(buttonGroup, SWT.FLAT);
		bottomButton.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/bottom16.png"));
		bottomButton.setToolTipText(Messages.to_bottom);
		bottomButton.setBackground(ResourcesBuffer.getColor(240, 240, 240));
		bottomButton.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
		        chatArea.scrollToBottom(true);
		    }
		});

		Button refreshBtn = new Button(buttonGroup, SWT.FLAT);
		refreshBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/refresh16.png"));
		refreshBtn.setToolTipText(Messages.refresh_session);
		refreshBtn.setBackground(bgColor);
		refreshBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				reloadCurrentSession();
			}
		});
		
		// Rename button
		Button renameBtn = new Button(buttonGroup, SWT.FLAT);
		renameBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/rename16.png"));
		renameBtn.setToolTipText(Messages.rename);
		renameBtn.setBackground(bgColor);
		renameBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The rename always targets the current session name; renameSession does nothing
				// when that name is null.
				renameSession(ChatCommonUtil.getInstance().getChatName());
			}
		});
		
		Button newChatBtn = new Button(buttonGroup, SWT.FLAT);
		newChatBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/add16.png"));
		newChatBtn.setToolTipText(Messages.new_session);
		newChatBtn.setBackground(bgColor);
		newChatBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				createNewSession();
			}
		});
		
		// Session manager button
		Button sessionManagerBtn = new Button(buttonGroup, SWT.FLAT);
		sessionManagerBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/conversation16.png"));
		sessionManagerBtn.setToolTipText(Messages.session_management);
		sessionManagerBtn.setBackground(bgColor);
		sessionManagerBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				switchToSessionManager();
			}
		});
		
		Button knowledgeBaseBtn = new Button(buttonGroup, SWT.FLAT);
		knowledgeBaseBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/database16.png"));
		knowledgeBaseBtn.setToolTipText(Messages.knowledge_base_management);
		knowledgeBaseBtn.setBackground(bgColor);
		knowledgeBaseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				switchToKnowledgeBase();
			}
		});
		
		// Settings button
		Button settingsBtn = new Button(buttonGroup, SWT.FLAT);
		settingsBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/setting16.png"));
		settingsBtn.setToolTipText(Messages.setting);
		settingsBtn.setBackground(bgColor);
		settingsBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Despite the method name, no dialog opens: the stack simply brings the settings
				// panel to the top.
				showSettingsDialog();
			}
		});
	}
	
	private void createFootTextArea(Composite chatContainer) {
		Composite statusBar = new Composite(chatContainer, SWT.NONE);
		statusBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		statusBar.setLayout(new GridLayout(1, false));	
		
	    Label statusLabel = new Label(statusBar, SWT.WRAP);
	    statusLabel.setText(Messages.bottom_text);
	    statusLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
	    statusLabel.setForeground(ResourcesBuffer.getColor(100, 100, 100));
	    
	    // Copies the first FontData of the label's current font, lowers its height to 7, and gets
	    // a font from ResourcesBuffer with the same name and style.
	    FontData fontData = statusLabel.getFont().getFontData()[0];
	    fontData.setHeight(7);
	    statusLabel.setFont(ResourcesBuffer.getFont(fontData.getName(), fontData.getHeight(), fontData.getStyle()));
	}
	
	public void initSession() {
		List<String> names = DialogueFileUtils.getDialogueNames();
		// A name already held in the singleton is kept. Only when it is null does the first
		// existing dialogue name get picked, with "New Chat" as the fallback when the list is null
		// or empty.
		String chatTitle = ChatCommonUtil.getInstance().getChatName();
		if (chatTitle == null) {
			if (names==null || names.isEmpty()) {
				chatTitle = "New Chat";
			} else {
				chatTitle = names.get(0);
			}
			ChatCommonUtil.getInstance().setChatName(chatTitle);
		}
		
		chatArea.loadSession(false, true);
		updateSessionLabel();
	}
	
	private void renameSession(String oldName) {
		if (oldName != null) {
			// The validator rejects input in this order: empty, already existing, containing "/".
			// JFace shows a non-null result as an error and disables OK. Since oldName itself
			// exists, the dialog opens with the "exists" error until the text is changed.
			InputDialog dialog = new InputDialog(getShell(),
					Messages.refresh_session, 
					Messages.new_session_name + "：",
					oldName,
					newName -> {
						if (newName.isEmpty()) {
							return Messages.error_name_not_null;
						} else if (DialogueFileUtils.exists(newName)) {
							return Messages.error_name_exist;
						} else if (newName.contains("/")) {
							return Messages.error_name_illegally;
						}
						return null;
					});
			
			if (dialog.open() == Window.OK) {
				try {
					// The current-session name and label change only when renameDialogue reports
					// success and the renamed session is the current one.
					if (DialogueFileUtils.renameDialogue(oldName, dialog.getValue())) {
						String chatName = getChatName();
						if (oldName.equals(chatName)) {
							setChatName(dialog.getValue());
							updateSessionLabel();
						}
					}
				} catch (IOException ex) {
					// On IOException the failure is logged and the shared name stays unchanged.
					UILogs.error(Messages.error_rename + "：" + ex.getMessage());
				}
			}
		}
	}
	
	public void createNewSession() {
		// More than 99 sessions blocks creation. With 99 sessions a hundredth can still be made;
		// with 100, this error appears.
		if (DialogueFileUtils.getDialogueSessions().size()>99) {
			MessageDialog.openError(getShell(), "Error", "Excessive number of sessions");
			return;
		}
		
		InputDialog dialog = new InputDialog(getShell(),
			Messages.new_session,
			Messages.session_name + "：",
			generateUniqueSessionName(),
			new IInputValidator() {
				@Override
				public String isValid(String newText) {
					if (newText.isEmpty()) {
						return Messages.error_name_not_null;
					} else if (DialogueFileUtils.exists(newText)) {
						return Messages.error_name_exist;
					} else if (newText.contains("/")) {
						return Messages.error_name_illegally;
					}
					return null;
				}
			});
		
		if (dialog.open() == Window.OK) {
			String newName = dialog.getValue();
			try {
				// The steps run in order: create the dialogue file, make it current, load it into
				// the chat area, relabel, and show chat. If createNewDialogue throws, none of the
				// later steps run.
				DialogueFileUtils.createNewDialogue(newName);
				ChatCommonUtil.getInstance().setChatName(newName);
				chatArea.loadSession(true, true);
				updateSessionLabel();
				switchToChat();
			} catch (IOException ex) {
				UILogs.error(Messages.error_new_session + ": " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Tries "New Chat1", "New Chat2" and so on, with no space before the number, and returns the
	 * first one not already in use. For example, with existing names [New Chat1, New Chat3] the
	 * result is New Chat2.
	 */
	private String generateUniqueSessionName() {
		List<String> existingNames = DialogueFileUtils.getDialogueNames();
	    String baseName = "New Chat";
	    int counter = 1;
	    
	    while (true) {
	        String candidate = baseName + counter;
	        if (!existingNames.contains(candidate)) {
	            return candidate;
	        }
	        counter++;
	    }
	}
	
	private void updateSessionLabel() {
		String sessionName = getChatName();
	    if (sessionLabel != null && !sessionLabel.isDisposed()) {
	        // Falls back to "New Chat" for display when no name is set. The font is rebuilt in
	        // bold from the label's current font, and the parent is laid out again so the label
	        // resizes to the new text.
	        String displayText = sessionName != null ? sessionName : "New Chat";
	        sessionLabel.setText(displayText);
	        FontData fontData = sessionLabel.getFont().getFontData()[0];
	        sessionLabel.setFont(ResourcesBuffer.getFont(fontData.getName(), fontData.getHeight(), SWT.BOLD));
	        sessionLabel.getParent().layout();
	    }
	}
	
	private void reloadCurrentSession() {
		// Refreshing is left entirely to the chat area; the session name and label are not
		// touched.
		chatArea.refresh();
	}
	
	public void switchToKnowledgeBase() {
		mainStack.topControl = knowledgeBaseContainer;
		mainContainer.layout();
		// The list is refreshed after switching, so the panel shows the current knowledge-base
		// entries each time it opens.
		knowledgeBaseArea.refreshKnowledgeBaseList();
	}
	
	public void switchToSessionManager() {
		mainStack.topControl = sessionManagerContainer;
		mainContainer.layout();
		// The session cards are rebuilt on every switch, so sessions created or renamed from the
		// chat panel appear here.
		sessionManagerArea.refreshSessionCards();
	}
	
	public void showSettingsDialog() {
		mainStack.topControl = settingsContainer;
		// Unlike the other switch methods, this one refreshes nothing.
		mainContainer.layout();
	}
	
	public void switchToChat() {
		mainStack.topControl = chatContainer;
		mainContainer.layout();
		// Re-reads the shared name so the header matches whichever session is current when chat
		// comes back to the front.
		updateSessionLabel();
	}
	
	private String getChatName() {
		return ChatCommonUtil.getInstance().getChatName();
	}
	
	private void setChatName(String name) {
		ChatCommonUtil.getInstance().setChatName(name);
	}
	
	private Shell getShell() {
		// Dialogs are parented to the active workbench window's shell rather than to this view's
		// own control.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	public ChatContainerView getChatArea() {
		return this.chatArea;
	}

	@Override
	public void setFocus() {
	}
	
	public void setInputTextForMS(String value) {
		// Switches to a fixed session name and loads it with flags (true, false), unlike the
		// (true, true) used for new sessions, and then places value in the chat input. No dialogue
		// file is created here, and the stack is not switched to the chat panel.
		setChatName("Predict Molecular Structure");
		chatArea.loadSession(true, false);
		updateSessionLabel();
		chatArea.setInputTextForMS(value);
	}

}
