/*
 * A text search over one knowledge base, shown as a dialog. The Search button trims the query and
 * clears the results panel, then starts a worker thread that turns the query into a vector and
 * asks KnowledgeBaseManager for similar chunks. The worker hands the chunks back to the UI thread
 * through Display.asyncExec, where each one becomes a bordered card in a vertically scrolling
 * panel. The UI thread callbacks share resultsContainer and check it for disposal first, because
 * the dialog can close while the lookup is still running.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.manager.KnowledgeBaseManager;
import com.solrotra.nmr.aichat.model.KnowledgeBase;
import com.solrotra.nmr.aichat.model.VectorChunk;
import com.solrotra.nmr.common.ui.util.ResourcesBuffer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The knowledge base given at construction is read only when a search runs, where its id picks the
 * store to query.
 */
public class SearchKBDialog extends Dialog {
    private Text searchInput;
    private Composite resultsContainer;
    private Button searchButton;
    private KnowledgeBase kb = null;
    /**
     * Allocated in createDialogArea and freed in close; every result card's header line uses it.
     */
    private Color greenColor;

    public SearchKBDialog(Shell parentShell, KnowledgeBase kb) {
        super(parentShell);
        this.kb = kb;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.getShell().setText("Search knowledge base");

        // The composite returned by the superclass gets its layout data and layout replaced right
        // below.
        Composite container = (Composite) super.createDialogArea(parent);

        GridData fillGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // These minimums keep the dialog area at least 700 by 500 pixels when the resizable shell
        // is made smaller.
        fillGridData.minimumWidth = 700;
        fillGridData.minimumHeight = 500;
        container.setLayoutData(fillGridData);

        GridLayout layout = new GridLayout(1, false);
        layout.marginTop = 15;
        layout.marginLeft = 10;
        layout.marginRight = 20;
        container.setLayout(layout);

        greenColor = new Color(getShell().getDisplay(), 0, 150, 0);

        // Search area
        Composite searchArea = new Composite(container, SWT.NONE);
        searchArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Three columns: the input box spans the first two and the button takes the third.
        searchArea.setLayout(new GridLayout(3, false));

        // Search input box
        searchInput = new Text(searchArea, SWT.BORDER);
        searchInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        searchInput.setMessage("Please enter search content...");

        // Search button
        searchButton = new Button(searchArea, SWT.PUSH);
        searchButton.setText("Search");
        searchButton.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/search16.png"));
        searchButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        searchButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                performSearch();
            }
        });

        // Scrollable container to display search results
        ScrolledComposite scrolled = new ScrolledComposite(container, SWT.V_SCROLL);
        scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Horizontal expansion makes the content follow the viewport width, so wrapped text wraps
        // instead of scrolling sideways; with only SWT.V_SCROLL, there is no horizontal bar
        // anyway.
        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);

        // Card container
        resultsContainer = new Composite(scrolled, SWT.NONE);
        resultsContainer.setLayout(new GridLayout(1, false));
        resultsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        scrolled.setContent(resultsContainer);

        return container;
    }

    private void performSearch() {
        String query = searchInput.getText().trim();
        // An empty or whitespace-only query shows a warning and returns before anything is cleared
        // or any thread starts.
        if (query.isEmpty()) {
            MessageDialog.openWarning(getShell(), "Warning", "Please enter search content");
            return;
        }

        // Clear previous results
        for (Control child : resultsContainer.getChildren()) {
            child.dispose();
        }

        // Show loading indication on the UI thread
        Display.getDefault().asyncExec(() -> {
            Label loading = new Label(resultsContainer, SWT.NONE);
            loading.setText("Searching...");
            resultsContainer.layout();
        });

        // The embedding and the lookup run off the UI thread, so this thread touches widgets only
        // through asyncExec. Each click starts its own thread.
        new Thread(() -> {
            try {
                // Compute vector representation for the query text
                float [] queryVector = KnowledgeBaseManager.getInstance().getVetorFloat(query);
                // A null vector is turned into an exception so that it ends in the same failure
                // message as any other error.
                if (queryVector == null) {
                    throw new IllegalStateException("The search text could not be embedded");
                }

                // Search in knowledge base
                List<VectorChunk> chunks = KnowledgeBaseManager.getInstance().findSimilarChunkByKBId(queryVector,kb.getId(), 8);

                Display.getDefault().asyncExec(() -> {
                    if (resultsContainer.isDisposed()) {
                        return; // the dialog was closed before the search finished
                    }
                    // createResultItems disposes every child first, including the "Searching..."
                    // label, before adding cards.
                    createResultItems(chunks);
                    resultsContainer.layout();
                    ((ScrolledComposite) resultsContainer.getParent())
                            .setMinSize(resultsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
                });
            } catch (Exception e) {
                // The stack trace goes to standard error; only the message reaches the panel.
                e.printStackTrace();
                Display.getDefault().asyncExec(() -> {
                    if (!resultsContainer.isDisposed()) {
                        createResultItems(new ArrayList<>()); // removes "Searching..."
                        new Label(resultsContainer, SWT.WRAP).setText("Search failed: " + e.getMessage());
                        resultsContainer.layout();
                    }
                });
            }
        }).start();
    }

    /**
     * Builds one white bordered card per chunk, in list order. It must run on the UI thread. An
     * empty list leaves the panel blank.
     */
    private void createResultItems(List<VectorChunk> results) {
        // Clear old results
        for (Control child : resultsContainer.getChildren()) {
            child.dispose();
        }

        for (VectorChunk result : results) {
            Composite item = new Composite(resultsContainer, SWT.BORDER);
            item.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            item.setLayout(new GridLayout(1, false));
            item.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));

            Composite leftArea = new Composite(item, SWT.NONE);
            leftArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            leftArea.setLayout(new GridLayout(1, false));

            Label pathLabel = new Label(leftArea, SWT.WRAP);
            // The score is multiplied by 100 and formatted with one decimal in the default locale,
            // so a score of 0.8734 shows as "87.3%".
            pathLabel.setText( "Feom："+result.getDocumentName() + "  |  " + "Score:"
                    + String.format("%.1f", (result.getScore()* 100))+"%");
            pathLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            pathLabel.setForeground(greenColor);

            // A read-only StyledText still lets the user select and copy text, and WRAP keeps long
            // chunks inside the card width.
            StyledText content = new StyledText(leftArea, SWT.WRAP | SWT.READ_ONLY);
            content.setText(result.getContent());
            content.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    }

    @Override
    public boolean close() {
        // Frees the color made in createDialogArea; late search callbacks stop at the isDisposed
        // check, so they don't draw with it.
        greenColor.dispose();
        return super.close();
    }
    @Override
    protected int getShellStyle() {
        // Adds resize and minimize to the default shell style.
        return super.getShellStyle() | SWT.RESIZE | SWT.MIN;
    }
}
