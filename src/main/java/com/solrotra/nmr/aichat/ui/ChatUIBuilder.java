/*
 * Builds the chat panel's widget tree under a caller-supplied parent and returns every widget a
 * caller needs in one ChatUIElements holder, so listeners and content can be attached afterwards.
 * The panel is a one-column grid. On top, a vertically scrolling message area takes all spare
 * height. Below it, a 150-pixel input section holds a multi-line text field and a five-column
 * button row. That row carries clear, knowledge base, file, model and send controls, with a
 * file-list strip on a second row. Each call to buildChatUI creates a fresh set of widgets.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.language.Messages;
import com.solrotra.nmr.common.ui.util.ResourcesBuffer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ChatUIBuilder {
    /**
     * Passed as the third constructor argument of the LimitedComposite that holds the chat
     * messages.
     */
    private static final int MAX_MESSAGES_COMPOSITE = 60;

    /**
     * Plain holder of public widget references; every field stays null until buildChatUI assigns
     * it.
     */
    public static class ChatUIElements{
        public Composite chatArea;
        public ScrolledComposite messageScroller;
        public LimitedComposite messageContainer;
        public Text inputText;
        public Composite buttonComposite;
        public Label clearIconLabel;
        public Label sendIconLabel;
        public Label modelLabel;
        public Label fileIconLabel;
        public ScrolledComposite fileScroller;
        public Composite fileListContainer;
        public Label knowledgeBaseLabel;
        public Composite inputWrapper;
    }

    /**
     * Creates the widgets in child order, which also decides their grid positions, and hands them
     * back unwired; no listeners are registered here.
     */
    public ChatUIElements buildChatUI(Composite parent){
        ChatUIElements ui = new ChatUIElements();

        // Create main chat area
        ui.chatArea = new Composite(parent, SWT.NONE);
        // GridData is only honored when the parent uses a GridLayout; grabbing both ways lets the
        // chat fill the parent.
        ui.chatArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout chatLayout = new GridLayout(1, false);
        // Zero spacing keeps the message area and the input section flush against each other.
        chatLayout.verticalSpacing = 0;
        ui.chatArea.setLayout(chatLayout);

        // Create message display area
        ui.messageScroller = new ScrolledComposite(ui.chatArea, SWT.V_SCROLL);
        ui.messageScroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        ui.messageScroller.setExpandVertical(true);

        ui.messageContainer = new LimitedComposite(ui.messageScroller, SWT.NONE, MAX_MESSAGES_COMPOSITE);
        // A single equal-width column gives each added message its own row.
        GridLayout msgLayout = new GridLayout(1, true);
        msgLayout.verticalSpacing = 0;
        ui.messageContainer.setLayout(msgLayout);
        ui.messageContainer.setBackground(ResourcesBuffer.getColor(240, 240, 240));
        ui.messageScroller.setContent(ui.messageContainer);

        // Create input area
        Composite inputComposite = new Composite(ui.chatArea, SWT.NONE);
        // The input section grabs width but not height, and the 150-pixel hint fixes its height,
        // so all remaining vertical space goes to the message scroller.
        GridData inputGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        inputGridData.heightHint = 150;
        inputComposite.setLayoutData(inputGridData);
        inputComposite.setLayout(new GridLayout(1, false));

        // Create input text area
        ui.inputWrapper = new Composite(inputComposite, SWT.NONE);
        ui.inputWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout inputWrapperLayout = new GridLayout(1, false);
        inputWrapperLayout.marginHeight = 5;
        ui.inputWrapper.setLayout(inputWrapperLayout);
        ui.inputWrapper.setBackground(ResourcesBuffer.getColor(253, 253, 253));


        ui.inputText = new Text(ui.inputWrapper, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData inputData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Because the text grabs vertical space, the grid will not shrink it below 80 pixels.
        inputData.minimumHeight = 80;
        ui.inputText.setLayoutData(inputData);
        ui.inputText.setBackground(ResourcesBuffer.getColor(253, 253, 253));

        // Create button panel
        ui.buttonComposite = new Composite(ui.inputWrapper, SWT.NONE);
        GridData buttonCompositeData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The negative indent pulls the button row 3 pixels up toward the text field.
        buttonCompositeData.verticalIndent = -3;
        ui.buttonComposite.setLayoutData(buttonCompositeData);
        // Five columns place clear, knowledge base, file, model and send on the first row in
        // creation order; the file scroller added last wraps onto a second row.
        ui.buttonComposite.setLayout(new GridLayout(5, false));
        // Initial knowledge-base selection flag, stored under the key "isSelectKB" so any holder
        // of the composite can read it with getData.
        ui.buttonComposite.setData("isSelectKB",Boolean.FALSE);
        ui.buttonComposite.setBackground(ResourcesBuffer.getColor(253, 253, 253));

        // Create clear icon
        ui.clearIconLabel = new Label(ui.buttonComposite, SWT.FLAT);
        ui.clearIconLabel.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/remove25.png"));
        ui.clearIconLabel.setToolTipText(Messages.clear);
        ui.clearIconLabel.setBackground(ResourcesBuffer.getColor(253, 253, 253));
        ui.clearIconLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        //Knowledge base selector
        ui.knowledgeBaseLabel = new Label(ui.buttonComposite,SWT.FLAT);
        ui.knowledgeBaseLabel.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/knowledgeUnActive24.png"));
        ui.knowledgeBaseLabel.setToolTipText(Messages.Select_Knowledge_Base);
        ui.knowledgeBaseLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        ui.knowledgeBaseLabel.setBackground(ResourcesBuffer.getColor(253, 253, 253));

        // Create file selection icon
        ui.fileIconLabel = new Label(ui.buttonComposite, SWT.FLAT);
        ui.fileIconLabel.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/upload-file25.png"));
        ui.fileIconLabel.setToolTipText(Messages.Select_Files);
        ui.fileIconLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        ui.fileIconLabel.setBackground(ResourcesBuffer.getColor(253, 253, 253));
        ui.fileIconLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // The file icon starts disabled and stays inactive until a caller enables it.
        ui.fileIconLabel.setEnabled(false);

        // Create model label (right aligned, takes the free space)
        ui.modelLabel = new Label(ui.buttonComposite, SWT.NONE);
        // Grabbing horizontal space makes this label absorb the row's free width, which pushes the
        // send icon to the right edge.
        ui.modelLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        ui.modelLabel.setBackground(ResourcesBuffer.getColor(253, 253, 253));

        // Create send icon (right aligned)
        ui.sendIconLabel = new Label(ui.buttonComposite, SWT.FLAT);
        ui.sendIconLabel.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/send32.png"));
        ui.sendIconLabel.setToolTipText(Messages.Send);
        ui.sendIconLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        ui.sendIconLabel.setBackground(ResourcesBuffer.getColor(253, 253, 253));

        // Create file list area
        ui.fileScroller = new ScrolledComposite(ui.buttonComposite, SWT.NONE);
        // With a span of 4 on the second row, the strip covers columns 1 to 4 under clear through
        // model, leaving column 5 under send empty.
        ui.fileScroller.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 4, 1));
        // Expanding both ways sizes the file container to the scroller's visible area.
        ui.fileScroller.setExpandHorizontal(true);
        ui.fileScroller.setExpandVertical(true);
        ui.fileScroller.setBackground(ResourcesBuffer.getColor(253, 253, 253));

        ui.fileListContainer = new Composite(ui.fileScroller, SWT.NONE);
        RowLayout fileLayout = new RowLayout(SWT.HORIZONTAL);
        // Wrapping lets file entries flow onto further lines instead of widening the row.
        fileLayout.wrap = true;
        fileLayout.spacing = 5;
        fileLayout.marginRight = 5;
        fileLayout.marginLeft = 5;
        ui.fileListContainer.setLayout(fileLayout);
        ui.fileListContainer.setBackground(ResourcesBuffer.getColor(253, 253, 253));

        // The scroller only shows and positions the container once it is set as content.
        ui.fileScroller.setContent(ui.fileListContainer);

        return ui;
    }
}
