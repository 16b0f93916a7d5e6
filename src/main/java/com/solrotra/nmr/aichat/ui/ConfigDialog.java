/*
 * A resizable JFace dialog for editing a chat model's provider, model name, API key and URL. The
 * fields are seeded from the given ChatModel, or from an all-empty one when null is given.
 * Choosing a provider overwrites the model and URL fields with that provider's defaults from the
 * configuration manager. Pressing OK builds a new ChatModel from the field texts, which callers
 * read through getConfigGroup.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.manager.AIChatConfigManager;
import com.solrotra.nmr.aichat.model.ChatModel;
import com.solrotra.nmr.aichat.model.ModelProvider;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConfigDialog extends Dialog {
    private ChatModel chatModel;

    private Combo providerCombo;

    private Text modelText;

    private Text keyText;

    private Text urlText;

    public ConfigDialog(Shell parentShell, ChatModel chatModel) {
        super(parentShell);
        // Replacing null with an empty model lets createDialogArea call the getters directly, and
        // makes okPressed generate a name.
        this.chatModel = chatModel != null ? chatModel : new ChatModel("", "", "", "", "", false);
    }

    @Override
    protected int getShellStyle() {
        return super.getShellStyle() | SWT.RESIZE;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(2, false));

        // Provider
        new Label(container, SWT.NONE).setText("provider");
        providerCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        providerCombo.setItems(AIChatConfigManager.getInstance().getAllProviderNamesAsArray());
        // On a read-only combo, setText only takes effect when the text matches one of the items,
        // so an unknown stored provider leaves the selection blank.
        providerCombo.setText(chatModel.getProvider());
        providerCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Models are joined with commas, for example a provider with models a and b yields
                // "a,b". The API key is left as it is, and an unknown provider changes nothing.
                String text = providerCombo.getText();
                ModelProvider modelProvider = AIChatConfigManager.getInstance().getProviderByName(text);
                if (modelProvider != null) {
                    modelText.setText(String.join(",", modelProvider.getModels()));
                    urlText.setText(modelProvider.getUrl());
                }
            }
        });

        // Model
        new Label(container, SWT.NONE).setText("model");
        modelText = new Text(container, SWT.BORDER);
        modelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        modelText.setText(chatModel.getModel());

        // Key
        new Label(container, SWT.NONE).setText("API Key");
        // The PASSWORD style masks the key as it is typed.
        keyText = new Text(container, SWT.BORDER | SWT.PASSWORD);
        keyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        keyText.setText(chatModel.getApiKey());

        // URL
        new Label(container, SWT.NONE).setText("URL");
        urlText = new Text(container, SWT.BORDER);
        urlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        urlText.setText(chatModel.getUrl());

        return container;
    }

    @Override
    protected void okPressed() {
        // Field texts must be read before super.okPressed closes the dialog and disposes the
        // widgets. An existing name is kept, an empty one is replaced by a generated unique name,
        // and the last argument is always false.
        String name = chatModel.getName().isEmpty() ? AIChatConfigManager.getInstance().generateUniqueGroupName() : chatModel.getName();
        chatModel = new ChatModel(name, providerCombo.getText(), modelText.getText(), keyText.getText(), urlText.getText(), false);
        super.okPressed();
    }

    /**
     * Returns the model built in okPressed after OK; after cancel it returns the model given to
     * the constructor, or the empty substitute.
     */
    public ChatModel getConfigGroup() {
        return chatModel;
    }
}
