/*
 * Builds an SWT panel for managing knowledge bases. It has a header with back and create buttons,
 * a vertically scrolling list with one card per knowledge base from the KnowledgeBaseManager
 * singleton, and a bordered file panel for the selected card. createKnowledgeBaseContainer must
 * run before refreshKnowledgeBaseList, because it creates the containers and the card list that
 * the refresh writes into. Each refresh rebuilds every card and selects the first one, and
 * loadKnowledgeBase then rebuilds the file panel for that card. Cards carry their KnowledgeBase as
 * default widget data and a "selected" flag that the paint, hover and delete handlers read.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.language.Messages;
import com.solrotra.nmr.aichat.manager.KnowledgeBaseManager;
import com.solrotra.nmr.aichat.model.KnowledgeBase;
import com.solrotra.nmr.aichat.utils.ViewsUtil;
import com.solrotra.nmr.common.system.NmrLog4j;
import com.solrotra.nmr.common.ui.util.ResourcesBuffer;
import com.solrotra.nmr.consolecomm.log.UILogs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Keeps only widget references; knowledge base data is fetched again from the manager on every
 * refresh, so nothing here caches names or file lists.
 */
public class KnowledgeBaseContainerView {
    /**
     * Parent supplied by the caller; header, list scroller and file panel are added to it with
     * GridData, so it must use a GridLayout.
     */
    private Composite composite;
    /**
     * Cards in the order returned by getKBList, rebuilt on each refresh and walked by selectCard
     * and the resize listener.
     */
    private List<Composite> knownledgeBaseCards;
    /**
     * Single-column content of scrolledComposite; its only children are the cards.
     */
    private Composite knowledgeBaseCardsContainer;
    private ScrolledComposite scrolledComposite;
    /**
     * Bordered panel under the card list whose children are all disposed and recreated by
     * loadKnowledgeBase, and cleared when the selected knowledge base is deleted.
     */
    private Composite fileListContainer;
    /**
     * Recreated on every loadKnowledgeBase call, so earlier instances are disposed with their
     * parent's children.
     */
    private ScrolledComposite fileListContentScroller;
    /**
     * Holds one row per file; refreshFileList checks it for null or disposal before rebuilding,
     * because an async refresh can arrive after it was replaced.
     */
    private Composite fileListContent;

    /**
     * Only stores the parent; no widgets exist until createKnowledgeBaseContainer is called.
     */
    public KnowledgeBaseContainerView(Composite composite) {
        this.composite = composite;
    }

    /**
     * Creates the three stacked areas under the parent but adds no cards; the list stays empty
     * until refreshKnowledgeBaseList runs.
     */
    public void createKnowledgeBaseContainer(){
        // ========== 1. 标题栏 ==========
        Composite header = new Composite(composite, SWT.NONE);
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Two columns: the back button grabs the left side and the create button is pushed to the
        // right.
        GridLayout headerLayout = new GridLayout(2, false);
        headerLayout.marginWidth = 0;
        headerLayout.marginHeight = 0;
        header.setLayout(headerLayout);

        Composite leftComp = new Composite(header, SWT.NONE);
        leftComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        leftComp.setLayout(new GridLayout(1, false));

        Button backButton = new Button(leftComp, SWT.FLAT);
        backButton.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/back16.png"));
        backButton.setToolTipText(Messages.back);
        backButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Leaves the knowledge base screen and returns to the chat view.
                ViewsUtil.getAIChat2View().switchToChat();
            }
        });

        Composite rightComp = new Composite(header, SWT.NONE);
        rightComp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        rightComp.setLayout(new RowLayout(SWT.HORIZONTAL));
        Button createKB_button = new Button(rightComp, SWT.PUSH);
        createKB_button.setText(Messages.new_knowledge_base);
        createKB_button.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/add_database16.png"));
        createKB_button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                CreateKnowledgeBaseDialog createKnowledgeBaseDialog = new CreateKnowledgeBaseDialog(getShell());
                // Nothing is inserted when the dialog is cancelled.
                if(Window.OK == createKnowledgeBaseDialog.open()){
                    String name = createKnowledgeBaseDialog.getName();
                    String model = createKnowledgeBaseDialog.getModel();
                    // Creation time is the current moment; the third argument is passed as an
                    // empty string.
                    KnowledgeBase knowledgeBase = new KnowledgeBase(name, model, "", new Date());
                    try {
                        KnowledgeBaseManager.getInstance().insertKnowledgeBase(knowledgeBase);
                        // Rebuilding the list after insert also reselects the first card, so the
                        // file panel switches to the first knowledge base rather than the new one.
                        refreshKnowledgeBaseList();
                    }catch (Exception exception) {
                        // On failure only the name is logged and the list is left as it was.
                        UILogs.error("Failed to create knowledge base : " + name);
                    }
                }
            }
        });

        // ========== 2. 创建 ScrolledComposite，承载知识库列表 ==========
        scrolledComposite = new ScrolledComposite(composite, SWT.V_SCROLL);
        GridData gd_sc = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Preferred height of 160 pixels; the grab flags let it grow when the parent has more
        // room.
        gd_sc.heightHint = 160;
        scrolledComposite.setLayoutData(gd_sc);
        scrolledComposite.setExpandHorizontal(true);
        // With both expand flags the content fills the viewport, and the vertical scrollbar
        // appears only when the viewport is smaller than the size given to setMinSize.
        scrolledComposite.setExpandVertical(true);

        // ========== 3. 内部容器：存放所有卡片 ==========
        knowledgeBaseCardsContainer = new Composite(scrolledComposite, SWT.NONE);
        knowledgeBaseCardsContainer.setLayout(new GridLayout(1, false)); // 垂直排列
        scrolledComposite.setContent(knowledgeBaseCardsContainer);

        // On every resize each card's preferred width becomes 90 percent of the container's client
        // width, for example 400 pixels giving a widthHint of 360. The minimum size is then
        // recomputed so the scroll range matches the new card heights.
        knowledgeBaseCardsContainer.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                int width = knowledgeBaseCardsContainer.getClientArea().width;
                for (Composite card : knownledgeBaseCards) {
                    GridData cardData = (GridData) card.getLayoutData();
                    cardData.widthHint = (int) (width * 0.9);
                    card.setLayoutData(cardData);
                    card.layout();
                }
                knowledgeBaseCardsContainer.layout();
                scrolledComposite.setMinSize(knowledgeBaseCardsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
        });

       
        // File panel starts empty and stays so until a card is loaded; same 160 pixel preferred
        // height as the list.
        fileListContainer = new Composite(composite, SWT.BORDER);
        GridData gd_cc = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_cc.heightHint = 160;
        fileListContainer.setLayoutData(gd_cc);
        fileListContainer.setLayout(new GridLayout(1, false));

        // ========== 4. 保存卡片引用，用于选中状态管理 ==========
        knownledgeBaseCards = new ArrayList<>();

        // Sizes the still-empty container so the scroller starts with a valid minimum size.
        knowledgeBaseCardsContainer.pack();
        scrolledComposite.setMinSize(knowledgeBaseCardsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * 刷新知识库卡片列表
     */
    public void refreshKnowledgeBaseList(){
        // 1. 清空旧卡片，防止内存泄漏
        for (Control child : knowledgeBaseCardsContainer.getChildren()) {
            // Skips children already disposed, since dispose on them would fail.
            if (!child.isDisposed()) {
                child.dispose();
            }
        }
        // Clearing the list keeps selectCard and the resize listener from touching disposed cards.
        knownledgeBaseCards.clear();

        // 2. 加载最新数据
        List<KnowledgeBase> knowledgeBases = KnowledgeBaseManager.getInstance().getKBList();

        // With no knowledge bases it returns before relayout and auto-selection, so the file panel
        // keeps whatever it last showed.
        if(knowledgeBases == null || knowledgeBases.isEmpty()) {
            return;
        }

        // 3. 遍历生成卡片
        for (KnowledgeBase knowledgeBase : knowledgeBases) {
            Composite knowledgeBaseCard = new Composite(knowledgeBaseCardsContainer, SWT.BORDER);
            knowledgeBaseCard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Three columns: icon, name, rename/delete buttons on the first row; the time label
            // fills the second row.
            knowledgeBaseCard.setLayout(new GridLayout(3, false));
            knowledgeBaseCard.setBackground(ResourcesBuffer.getSystemColor(SWT.COLOR_WHITE));
            knowledgeBaseCard.setData("selected", false);
            // The default data slot holds the KnowledgeBase; rename and delete handlers read it
            // back by walking up from their button.
            knowledgeBaseCard.setData(knowledgeBase);

            // SWT does not forward mouse events from child labels to the card, so selection
            // happens only on clicks in the card's own area.
            knowledgeBaseCard.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDown(MouseEvent e) {
                    selectCard(knowledgeBaseCard, knownledgeBaseCards);
                    loadKnowledgeBase(knowledgeBaseCard);
                }

                @Override
                public void mouseDoubleClick(MouseEvent e) {
            
                }
            });

           
            // Icon must be the first child and the name label the second: loadKnowledgeBase reads
            // the name from getChildren()[1].
            Label iconLabel = new Label(knowledgeBaseCard, SWT.NONE);
            iconLabel.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/database16.png"));

            Label nameLabel = new Label(knowledgeBaseCard, SWT.NONE);
            nameLabel.setText(knowledgeBase.getName());
            nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

            // 将 重命名图标 删除图标组合在一个独立的容器中
            Composite buttonsCard = new Composite(knowledgeBaseCard, SWT.NONE);
            buttonsCard.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));
            GridLayout buttonLayout = new GridLayout(2, false);
            buttonLayout.marginHeight = 0;
            buttonLayout.marginWidth = 0;
            buttonsCard.setLayout(buttonLayout);

            // 重命名按钮
            Button nameKnowledgeBase = new Button(buttonsCard, SWT.FLAT);
            nameKnowledgeBase.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/rename16.png"));
            nameKnowledgeBase.setToolTipText(Messages.rename);
            nameKnowledgeBase.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Walks button to buttonsCard to card to get the KnowledgeBase stored on the
                    // card.
                    Composite buttonsCard = nameKnowledgeBase.getParent();
                    Composite knowledgeBaseCard = buttonsCard.getParent();
                    KnowledgeBase knowledgeBase = (KnowledgeBase) knowledgeBaseCard.getData();

                    InputDialog dialog = new InputDialog(
                            getShell(),
                            Messages.rename,
                            Messages.knowledge_base_name,
                            knowledgeBase.getName(),
                            newText -> {
                                // The validator runs as the user types; returning a message
                                // disables OK, and null accepts the text.
                                if (newText.trim().isEmpty()) {
                                    return Messages.error_name_not_null;
                                }
                                // 检查同名
                                for (KnowledgeBase existingKB : KnowledgeBaseManager.getInstance().getKBList()) {
                                    // A name counts as a duplicate only when another knowledge
                                    // base has it. For example, renaming "Docs" to " Docs " trims
                                    // to "Docs", matches its own id and is accepted.
                                    if (existingKB.getName().equals(newText.trim())
                                            && !existingKB.getId().equals(knowledgeBase.getId())) {
                                        return Messages.error_name_exist;
                                    }
                                }
                                return null;
                            }
                    );

                    if (dialog.open() == Window.OK) {
                        // Stored value is the trimmed text, matching what the validator checked.
                        String newName = dialog.getValue().trim();
                        try {
                            // 更新知识库
                            knowledgeBase.setName(newName);
                            // The in-memory object is renamed first and then saved; the refresh
                            // after it rebuilds the cards from the manager.
                            KnowledgeBaseManager.getInstance().updateKnowledgeBase(knowledgeBase);

                            // 刷新 UI
                            refreshKnowledgeBaseList();
                        } catch (Exception ex) {
                            // 更新过程中发生错误，给出提示
                            UILogs.error("failed to rename: " + ex.getMessage());
                        }
                    }
                }
            });

            // 删除按钮
            Button deleteKBbutton = new Button(buttonsCard, SWT.FLAT);
            deleteKBbutton.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/delete16.png"));
            deleteKBbutton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // 获取关联的卡片和知识库数据
                    final Composite buttonsCard = deleteKBbutton.getParent();
                    final Composite card = buttonsCard.getParent();
                    final KnowledgeBase knowledgeBase = (KnowledgeBase) card.getData();

                    boolean isConfirmed = MessageDialog.openConfirm(
                            getShell(),
                            Messages.delete,
                            NLS.bind(Messages.tip_delete_confirmation, knowledgeBase.getName())
                    );

                    if (isConfirmed) {
                        try {
                            // Vector chunks for this knowledge base are removed before the
                            // knowledge base itself.
                            KnowledgeBaseManager.getInstance().deleteVectorChunkByKBId(knowledgeBase.getId());

                            KnowledgeBaseManager.getInstance().deleteKnowledgeBase(knowledgeBase.getId());

                            // 删除的是当前选中的知识库时清空文件列表
                            if (card.getData("selected") != null && (boolean)card.getData("selected")) {
                                for (Control child : fileListContainer.getChildren()) {
                                    child.dispose();
                                }
                                fileListContainer.layout();
                            }

                            refreshKnowledgeBaseList();
                        } catch (Exception ex) {
                            // Any failure is logged and the list is left unrefreshed.
                            UILogs.error("failed to delete : " + ex.getMessage());
                        }
                    }
                }
            });

            // 创建时间标签
            Label timeLabel = new Label(knowledgeBaseCard, SWT.LEFT);
            timeLabel.setText(knowledgeBase.getFormattedTime()); 
            timeLabel.setForeground(ResourcesBuffer.getColor(150, 150, 150)); 
            // Second row, spanning the icon and name columns.
            timeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1)); // 跨2列，组顶部第2行

            // 使用paint 监听器添加边框
            knowledgeBaseCard.addPaintListener(e -> {
                Rectangle clientArea = knowledgeBaseCard.getBounds();
                if (knowledgeBaseCard.getData("selected") != null && (boolean)knowledgeBaseCard.getData("selected")) {
                    e.gc.setBackground(ResourcesBuffer.getColor(240, 240, 255));
                    e.gc.fillRectangle(0, 0, clientArea.width, clientArea.height);
                }
                e.gc.setForeground(ResourcesBuffer.getColor(220, 220, 220));
                e.gc.drawRectangle(0, 0, clientArea.width - 1, clientArea.height - 1);
            });

            // Hover only tints the card itself and only when it is not selected, so the selected
            // tint set by selectCard is never overwritten.
            Listener hoverListenerIn = e -> {
                if(knowledgeBaseCard.getData("selected") == null || !(Boolean)knowledgeBaseCard.getData("selected")) {
                    knowledgeBaseCard.setBackground(ResourcesBuffer.getColor(245, 245, 245));
                    knowledgeBaseCard.layout();
                }
            };
            knowledgeBaseCard.addListener(SWT.MouseEnter, hoverListenerIn);

            Listener hoverListenerOut = e -> {
                if(knowledgeBaseCard.getData("selected") == null || !(Boolean)knowledgeBaseCard.getData("selected")) {
                    knowledgeBaseCard.setBackground(ResourcesBuffer.getColor(255, 255, 255));
                    knowledgeBaseCard.layout();
                }
            };
            knowledgeBaseCard.addListener(SWT.MouseExit, hoverListenerOut);
            // The list order matches getKBList, which makes the first entry the auto-selected card
            // below.
            knownledgeBaseCards.add(knowledgeBaseCard);
        }

        
        // After every rebuild the first card is selected and its files are loaded, whatever was
        // selected before.
        knownledgeBaseCards.stream().findFirst().ifPresent(card -> {
            selectCard(card, knownledgeBaseCards);
            loadKnowledgeBase(card);
        });

        // layout(true) discards cached child sizes so new cards are measured afresh before the
        // scroll range is set.
        knowledgeBaseCardsContainer.layout(true);

        scrolledComposite.setMinSize(knowledgeBaseCardsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        knowledgeBaseCardsContainer.getParent().layout();
    }
    /**
     * The knowledge base name is read from the card's label text, and every later lookup in the
     * file panel, including uploads, search and file deletion, goes by this name.
     */
    private void loadKnowledgeBase(Composite knowledgeBaseCard) {
        Label kbNameLabel = (Label) knowledgeBaseCard.getChildren()[1];
        String knowledgeBaseName = kbNameLabel.getText();

        // Disposes the previous button row and scroller, so both file-list fields are replaced by
        // this call.
        for (Control child : fileListContainer.getChildren()) {
            child.dispose();
        }
        Composite funcContainer = new Composite(fileListContainer, SWT.NONE);
        funcContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        funcContainer.setLayout(new RowLayout(SWT.HORIZONTAL));

        Button btn_addFiles = new Button(funcContainer, SWT.PUSH);
        btn_addFiles.setText(Messages.knowledge_base_add_files);
        btn_addFiles.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/add_files16.png"));

        Button btn_search = new Button(funcContainer, SWT.PUSH);
        btn_search.setText("Search");
        btn_search.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/search16.png"));
        btn_search.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The knowledge base is looked up by name when clicked, not when the panel was
                // built.
                KnowledgeBase kb = KnowledgeBaseManager.getInstance().findKBByKBName(knowledgeBaseName);
                // Parented on the display's active shell rather than the workbench shell; the
                // dialog blocks until closed.
                SearchKBDialog searchDialog = new SearchKBDialog(Display.getDefault().getActiveShell(), kb);
                searchDialog.setBlockOnOpen(true);
                searchDialog.open();
            }
        });

        // Fills the space under the button row and scrolls the file rows vertically.
        fileListContentScroller = new ScrolledComposite(fileListContainer, SWT.V_SCROLL);
        fileListContentScroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        fileListContentScroller.setExpandVertical(true);
        fileListContentScroller.setExpandHorizontal(true);

        fileListContent = new Composite(fileListContentScroller, SWT.NONE);
        GridLayout contentLayout = new GridLayout(1, false);
        fileListContent.setLayout(contentLayout);

        fileListContentScroller.setContent(fileListContent);

        
        btn_addFiles.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Multi-select open: open returns the full path of the first file, while
                // getFileNames returns bare names in the same directory. Choosing a.pdf and b.txt
                // in dir gives pathOnly dir and full paths dir/a.pdf and dir/b.txt.
                FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);

                String firstFilePath = fileDialog.open();

                if (firstFilePath != null) {
                    String[] filePaths = fileDialog.getFileNames();
                    String pathOnly = new File(firstFilePath).getParent();

                    try {
                        // fork true runs the work off the UI thread under a progress dialog;
                        // cancelable true shows a cancel button.
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().run(true, true, new IRunnableWithProgress() {
                            @Override
                            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                                // Total work is 100 ticks per file, for example 300 for three
                                // files, handed out per file through a SubProgressMonitor.
                                monitor.beginTask(Messages.knowledge_base_adding_files + " ", filePaths.length * 100);
                                // Cancelling before any file starts ends the operation through the
                                // InterruptedException catch below.
                                if (monitor.isCanceled()) {
                                    throw new InterruptedException("cancel");
                                }

                                // Calling run on this Thread executes the Runnable synchronously
                                // on the calling thread; no separate thread is started.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < filePaths.length; i++) {
                                            // Cancellation is checked only between files, so a
                                            // file already being processed is finished and earlier
                                            // files stay uploaded.
                                            if (monitor.isCanceled()) {
                                                throw new OperationCanceledException("cancel");
                                            }
                                            String fullPath = pathOnly + File.separator + filePaths[i];
                                            monitor.subTask(Messages.knowledge_base_process_files + ": " + filePaths[i]);

                                            IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 100);
                                            // Looked up again for each file by the captured name.
                                            KnowledgeBase knowledgeBase = KnowledgeBaseManager.getInstance().findKBByKBName(knowledgeBaseName);
                                            try {
                                                KnowledgeBaseManager.getInstance().processDocuUpload(new File(fullPath), knowledgeBase, subMonitor);
                                            } catch (IllegalStateException ex) {
                                                UILogs.error(Messages.knowledge_base_error_upload + ": " + ex.getMessage());
                                            }
                                            
                                            // Widgets may only be touched on the UI thread, so the
                                            // list refresh is queued there after each file and
                                            // rows appear as files finish.
                                            Display.getDefault().asyncExec(() -> refreshFileList(knowledgeBaseName));
                                            subMonitor.done();
                                            monitor.worked(100);
                                        }
                                        monitor.done();
                                    }
                                });
                                t.run(); // 在进度线程中执行，对话框等待上传完成
                            }
                        });
                    } catch (InvocationTargetException | InterruptedException ex) {
                        // 显示错误信息
                        String errorMessage = Messages.knowledge_base_error_upload + ": " + (ex.getCause() != null ? ex.getCause() : ex).getMessage();
                        UILogs.error(errorMessage);
                    }
                }
            }
        });

        // Fills the rows once for the newly loaded knowledge base.
        refreshFileList(knowledgeBaseName);

        fileListContentScroller.setMinSize(fileListContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // Relayout with cache flush so the new button row and scroller get their sizes.
        fileListContainer.layout(true);
    }

    /**
     * Rebuilds the rows from the file names the manager returns for this knowledge base's id; each
     * row has its own delete button.
     */
    private void refreshFileList(String kbName) {
        if (fileListContent != null && !fileListContent.isDisposed()) {
            for (Control child : fileListContent.getChildren()) {
                child.dispose();
            }

            // Name-based lookup, matching the name captured by loadKnowledgeBase.
            KnowledgeBase knowledgeBase = KnowledgeBaseManager.getInstance().findKBByKBName(kbName);
            List<String> fileNames = KnowledgeBaseManager.getInstance().getkbFileNamesByKBId(knowledgeBase.getId());
            for (String fileName : fileNames) {
                // Two-column bordered row: name grabbing the width, delete button at the end.
                Composite fileItem = new Composite(fileListContent, SWT.BORDER);
                fileItem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                fileItem.setLayout(new GridLayout(2, false));

                Label fileNameLabel = new Label(fileItem, SWT.NONE);
                fileNameLabel.setText(fileName);
                fileNameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

                Button deleteBtn = new Button(fileItem, SWT.PUSH);
                deleteBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/delete16.png"));
                deleteBtn.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Passes the knowledge base name and file name, then rebuilds the list
                        // from the manager.
                        KnowledgeBaseManager.getInstance().deleteVectorChunkByFileNameAndKBId(kbName, fileName);
                        refreshFileList(kbName);
                    }
                });
            }

            fileListContent.layout();
            fileListContent.getParent().layout();
            // Recomputed after the rows change so the scrollbar covers every row.
            fileListContentScroller.setMinSize(fileListContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        } else {
            // Also reached when no card has been loaded yet and the field is still null.
            NmrLog4j.log().error("fileListContent is disposed");
        }
    }

    /**
     * 更新卡片选中状态
     */
    private void selectCard(Composite selectedCard, List<Composite> allCards) {
        // Updates every card, so exactly one card is flagged selected when the given card is in
        // the list; equals on SWT widgets is identity.
        for (Composite card : allCards) {
            boolean isSelected = card.equals(selectedCard);
            Color bgColor = isSelected ? ResourcesBuffer.getColor(240, 240, 255)
                    : ResourcesBuffer.getColor(255, 255, 255);
            card.setBackground(bgColor);
            // The flag drives the paint tint and stops the hover listeners from repainting this
            // card.
            card.setData("selected", isSelected);
            // 更新子控件背景色
            setChildrenBackground(card, bgColor);
        }
    }

    /**
     * 递归设置子控件背景色
     */
    private void setChildrenBackground(Composite composite, Color color) {
        // Recurses into nested composites, so the labels, the button container and its buttons all
        // take the card's colour.
        for (Control child : composite.getChildren()) {
            if (child.isDisposed()) {
                continue;
            }

            child.setBackground(color);
            if (child instanceof Composite) {
                setChildrenBackground(((Composite) child), color);
            }
        }
    }

    /**
     * Dialog parent for this view, taken from the active workbench window's shell at call time.
     */
    private Shell getShell() {
        return PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow()
                .getShell();
    }
}
