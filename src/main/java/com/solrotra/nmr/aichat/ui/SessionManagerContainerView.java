/*
 * The session-list panel of the chat view. It has a header with back, new and delete-all buttons
 * and a session count, above a vertically scrolling column of cards, one per stored dialogue
 * session, newest first. Every refresh reads the sessions again from DialogueFileUtils. The name
 * of the open session lives in ChatCommonUtil; this class reads and writes it so that the
 * selection survives a rebuild and renames and deletes keep it in step. A single click marks a
 * card selected, which is stored as widget data and painted by a listener; a double click loads
 * that session and switches back to chat. createSessionManagerContainerView must run before any
 * refresh, because it creates the containers and the card list the other methods use.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.language.Messages;
import com.solrotra.nmr.aichat.model.DialogueSession;
import com.solrotra.nmr.aichat.utils.ChatCommonUtil;
import com.solrotra.nmr.aichat.utils.DialogueFileUtils;
import com.solrotra.nmr.aichat.utils.ViewsUtil;
import com.solrotra.nmr.common.ui.util.ResourcesBuffer;
import com.solrotra.nmr.consolecomm.log.UILogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Builds its widgets into the composite given at construction. Its children get GridData, so that
 * composite is expected to use a GridLayout.
 */
public class SessionManagerContainerView {
    private Composite composite;
    private ScrolledComposite scrolledComposite;
    private Composite cardsContainer;
    /**
     * Holds the current card composites in display order. refreshSessionCards clears and refills
     * it, and selectCard and the resize listener iterate it.
     */
    private List<Composite> sessionCards;
    private Label sessionCountLabel;
    public SessionManagerContainerView(Composite composite){
        this.composite = composite;
    }
    public void createSessionManagerContainerView() {
        // 创建顶部工具栏
        Composite header = new Composite(composite, SWT.NONE);
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Two columns: the left panel takes the spare width, and the right panel stays at the
        // right edge.
        GridLayout headerLayout = new GridLayout(2, false);
        headerLayout.marginWidth = 0;
        headerLayout.marginHeight = 0;
        header.setLayout(headerLayout);

        // 左侧标签和返回按钮区域
        Composite leftPanel = new Composite(header, SWT.NONE);
        leftPanel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        leftPanel.setLayout(new GridLayout(1, false));

        // 添加返回按钮
        Button backBtn = new Button(leftPanel, SWT.FLAT);
        backBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/back16.png"));
        backBtn.setToolTipText(Messages.back);
        backBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ViewsUtil.getAIChat2View().switchToChat();
            }
        });

        // 会话数量标签
        sessionCountLabel = new Label(leftPanel, SWT.NONE);
        sessionCountLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // This placeholder stays until refreshSessionCount replaces it with the real count.
        sessionCountLabel.setText("CONVERSATIONS(0000)");
        sessionCountLabel.setForeground(ResourcesBuffer.getColor(100, 100, 100));

        // 右侧按钮区域
        Composite rightPanel = new Composite(header, SWT.NONE);
        rightPanel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        rightPanel.setLayout(new RowLayout(SWT.HORIZONTAL));

        // 新建按钮
        Button newBtn = new Button(rightPanel, SWT.FLAT);
        newBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/add16.png"));
        newBtn.setToolTipText(Messages.new_session);
        newBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ViewsUtil.getAIChat2View().createNewSession();
                // This handler updates only the count label; it does not rebuild the cards.
                SessionManagerContainerView.this.refreshSessionCount();
            }
        });

        // 删除按钮
        Button deleteBtn = new Button(rightPanel, SWT.FLAT);
        deleteBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/delete16.png"));
        deleteBtn.setToolTipText(Messages.delete_all_sessions);
        deleteBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteAllSession();
            }
        });
        // 创建滚动面板
        scrolledComposite = new ScrolledComposite(composite, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        // 创建内容容器
        cardsContainer = new Composite(scrolledComposite, SWT.NONE);
        cardsContainer.setLayout(new GridLayout(1, false));
        scrolledComposite.setContent(cardsContainer);

        // 添加控件大小变化监听
        cardsContainer.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                int newWidth = cardsContainer.getClientArea().width;
                for (Composite card : sessionCards) {
                    GridData data = (GridData) card.getLayoutData();
                    data.widthHint = (int)(newWidth * 0.9);
                    card.setLayoutData(data);
                    card.layout();
                }
                cardsContainer.layout();
                scrolledComposite.setMinSize(cardsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
        });

        sessionCards = new ArrayList<>();
        // Sizes the still-empty container to its preferred size before the first refresh.
        cardsContainer.pack();
        scrolledComposite.setMinSize(cardsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    //***********************************delete all session*****************************************
    public void deleteAllSession() {
        // If the user cancels, nothing is deleted or changed.
        boolean confirm = MessageDialog.openConfirm(getShell(),
                Messages.title_delete_confirmation,
                Messages.tip_delete_all_sessions);
        if (confirm) {
            try {
                // Order: delete the files, clear the current name so the rebuilt list selects
                // nothing, rebuild the cards, then empty the chat area and start a fresh session.
                // An IOException skips all later steps and only logs the error.
                DialogueFileUtils.deleteAllDialogues();
                setChatName(null);
                refreshSessionCards();
                ViewsUtil.getAIChat2View().getChatArea().clearAllCards();
                ViewsUtil.getAIChat2View().initSession();
            } catch (IOException ex) {
                UILogs.error(Messages.error_delete + ": " + ex.getMessage());
            }
        }
    }

    // refresh session card view
    public void refreshSessionCards() {
        // Disposes every card widget; the isDisposed check skips children that are already gone.
        for (Control child : cardsContainer.getChildren()) {
            if (!child.isDisposed()) {
                child.dispose();
            }
        }
        sessionCards.clear();

        List<DialogueSession> sessions = DialogueFileUtils.getDialogueSessions();
        // Sorts the returned list in place, newest first: a session modified at 200 comes before
        // one at 100.
        sessions.sort((s1, s2) -> Long.compare(s2.getLastModified(), s1.getLastModified()));

        for (DialogueSession session : sessions) {
            createSessionCard(cardsContainer, session);
        }

        cardsContainer.layout();
        // Without a new minimum size, the scrolled composite would keep the old content height.
        scrolledComposite.setMinSize(cardsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // 保持选中状态
        String name = getChatName();
        // The selection is restored by matching the current name against each card's sessionName
        // data. With no match, every card stays unselected.
        if (name != null) {
            sessionCards.stream()
                    .filter(card -> name.equals(card.getData("sessionName")))
                    .findFirst()
                    .ifPresent(card -> selectCard(card, sessionCards));
        }
         //refresh the session count
        refreshSessionCount();
    }

    // create session card
    private void createSessionCard(Composite parent, DialogueSession session) {
        // Each new card is appended to sessionCards, and its width hint is 90% of the parent's
        // client width at creation time; the resize listener updates it later.
        Color bgColor = ResourcesBuffer.getColor(255, 255, 255);

        // 卡片容器
        Composite card = new Composite(parent, SWT.BORDER);
        GridData gridData = new GridData(SWT.CENTER, SWT.FILL, true, false);
        int parentWidth = parent.getClientArea().width;
        gridData.widthHint = (int)(parentWidth * 0.9);
        card.setLayoutData(gridData);
        card.setLayout(new GridLayout(2, false));
        card.setBackground(bgColor);
        // This key ties the card to its session, both for restoring the selection and for loading
        // on double click.
        card.setData("sessionName", session.getName());

        // 鼠标事件处理
        card.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                selectCard(card, sessionCards);
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                loadSelectedSession(card);
            }
        });

        // 标题区域
        Label titleLabel = new Label(card, SWT.NONE);
        titleLabel.setText(session.getName());
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        // A bold copy of the label's current font, obtained through ResourcesBuffer rather than
        // created here.
        FontData fontData = titleLabel.getFont().getFontData()[0];
        fontData.setStyle(SWT.BOLD);
        titleLabel.setFont(ResourcesBuffer.getFont(fontData.getName(), fontData.getHeight(), fontData.getStyle()));

        // 按钮区域容器
        Composite actionBar = new Composite(card, SWT.NONE);
        actionBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));
        GridLayout actionBarLayout = new GridLayout(2, false);
        actionBarLayout.marginHeight = 0;
        actionBarLayout.marginWidth = 0;
        actionBar.setLayout(actionBarLayout);

        // 重命名按钮
        Button renameBtn = new Button(actionBar, SWT.FLAT);
        renameBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/rename16.png"));
        renameBtn.setToolTipText(Messages.rename);
        renameBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The name is captured when the card is built; a rename rebuilds all the cards, so
                // the captured name stays current.
                renameSession(session.getName());
            }
        });

        // 删除按钮
        Button deleteBtn = new Button(actionBar, SWT.FLAT);
        deleteBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/delete16.png"));
        deleteBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteSession(session.getName());
            }
        });

        // 底部信息
        Label timeLabel = new Label(card, SWT.LEFT);
        timeLabel.setText(session.getFormattedTime());
        timeLabel.setForeground(ResourcesBuffer.getColor(150, 150, 150));
        // Spans both columns and sits at the right end.
        timeLabel.setLayoutData(
                new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));

        // 绘制边框
        card.addPaintListener(e -> {
            // The gc uses card-local coordinates, so only the width and height of the bounds are
            // used. Drawing to width-1 and height-1 keeps the right and bottom border lines inside
            // the card.
            Rectangle rect = card.getBounds();
            // "selected" is null until selectCard first runs; null counts as not selected.
            if (card.getData("selected") != null && (Boolean)card.getData("selected")) {
                e.gc.setBackground(ResourcesBuffer.getColor(240, 240, 255));
                e.gc.fillRectangle(0, 0, rect.width, rect.height);
            }
            e.gc.setForeground(ResourcesBuffer.getColor(220, 220, 220));
            e.gc.drawRectangle(0, 0, rect.width - 1, rect.height - 1);
        });

        // 鼠标悬停效果
        card.addListener(SWT.MouseEnter, e -> {
            // The hover tint applies only to unselected cards, so it never overwrites the
            // selection highlight; leaving the card restores white.
            if (card.getData("selected") == null || !((Boolean)card.getData("selected"))) {
                card.setBackground(ResourcesBuffer.getColor(245, 245, 245));
                card.layout();
            }
        });

        card.addListener(SWT.MouseExit, e -> {
            if (card.getData("selected") == null || !((Boolean)card.getData("selected"))) {
                card.setBackground(ResourcesBuffer.getColor(255, 255, 255));
                card.layout();
            }
        });

        sessionCards.add(card);
    }

    private void renameSession(String oldName) {
        if(oldName != null) {
            InputDialog dialog = new InputDialog(getShell(),
                    Messages.refresh_session,
                    Messages.new_session_name+"：",
                    oldName,
                    newVal -> {
                        if(newVal.isEmpty()) {
                            return Messages.error_name_not_null;
                        }
                        if(DialogueFileUtils.exists(newVal)) {
                            return Messages.error_name_exist;
                        }
                        return null;
                    });

            if(dialog.open() == Window.OK) {
                try {
                    // The open session's name is updated only when the renamed session was the one
                    // open, and only if renameDialogue reports success; a false result leaves the
                    // UI unchanged.
                    if(DialogueFileUtils.renameDialogue(oldName, dialog.getValue())) {
                        if(oldName.equals(getChatName())) {
                            setChatName(dialog.getValue());
                        }
                        refreshSessionCards();
                    }
                } catch (IOException ex) {
                    UILogs.error(Messages.error_rename + "："+ ex.getMessage());
                }
            }
        }
    }

    private void deleteSession(String sessionName) {
        try {
            // Deleting the open session also clears the shared name, empties the chat area and
            // starts a new session; deleting any other session leaves the chat as it is.
            if(DialogueFileUtils.deleteDialogue(sessionName)) {
                if(sessionName.equals(getChatName())) {
                    setChatName(null);
                    ViewsUtil.getAIChat2View().getChatArea().clearAllCards();
                    ViewsUtil.getAIChat2View().initSession();
                }
                refreshSessionCards();
            }
        } catch (IOException ex) {
            UILogs.error(Messages.error_delete + "："  + ex.getMessage());
        }
    }

    private void refreshSessionCount(){
        // The count comes from a fresh read of storage, not from sessionCards, so it stays correct
        // even when the cards have not been rebuilt.
        List<DialogueSession> sessions= DialogueFileUtils.getDialogueSessions();
        // Skips the update if the label was never built or has been disposed.
        if(sessionCountLabel != null && !sessionCountLabel.isDisposed()) {
            sessionCountLabel.setText("CONVERSATIONS("+sessions.size()+")");
            sessionCountLabel.redraw();
            // The parent is laid out again so the label's width follows the new text.
            sessionCountLabel.getParent().layout();
        }
    }
    private void loadSelectedSession(Composite selectedCard) {
        if(selectedCard != null) {
            String name = (String) selectedCard.getData("sessionName");
            // The shared name is stored before the chat area is asked to load.
            setChatName(name);
            ViewsUtil.getAIChat2View().getChatArea().loadSession(true, true);
            ViewsUtil.getAIChat2View().switchToChat();
        }
    }

    /**
     * Marks selectedCard selected and every other card unselected, setting each background. The
     * children are recoloured recursively so labels and the action bar match the card.
     */
    private void selectCard(Composite selectedCard, List<Composite> allCards) {
        allCards.forEach(card -> {
            boolean isSelected = card.equals(selectedCard);
            Color bgColor = isSelected ?
                    ResourcesBuffer.getColor(240, 240, 255) :
                    ResourcesBuffer.getColor(255, 255, 255);
            card.setBackground(bgColor);
            card.setData("selected", isSelected);
            setChildrenBackground(card, bgColor);
        });
    }

    private void setChildrenBackground(Composite parent, Color color) {
        // Walks every descendant control, recursing into nested composites.
        for (Control child : parent.getChildren()) {
            if (!child.isDisposed()) {
                child.setBackground(color);
                if (child instanceof Composite) {
                    setChildrenBackground((Composite) child, color);
                }
            }
        }
    }

    private String getChatName(){
        return ChatCommonUtil.getInstance().getChatName();
    }
    private void setChatName(String name){
        ChatCommonUtil.getInstance().setChatName(name);
    }
    private Shell getShell(){
        // Dialogs are parented to the active workbench window's shell, not to this panel's shell.
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }
}
