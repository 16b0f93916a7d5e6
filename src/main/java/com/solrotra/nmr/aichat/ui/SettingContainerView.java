/*
 * Builds the AI chat view's settings page inside a caller-supplied parent composite. The page has
 * a back button, a checkbox table of configured model groups with New, Edit and Delete buttons,
 * and an advanced-settings form. Table rows are ChatModel objects rebuilt from AIChatConfigManager
 * by loadConfigGroups whenever the groups change, and initCheck then re-marks the manager's
 * current group. Checking a row makes it the only checked row and, if it is a different group,
 * switches the current group and reinitialises the chat area's model. Form fields are filled from
 * the manager once, when the page is built, and are written back only when Save passes every
 * check.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.language.Messages;
import com.solrotra.nmr.aichat.manager.AIChatConfigManager;
import com.solrotra.nmr.aichat.model.ChatModel;
import com.solrotra.nmr.aichat.utils.ViewsUtil;
import com.solrotra.nmr.common.system.NmrLog4j;
import com.solrotra.nmr.common.ui.util.ResourcesBuffer;
import com.solrotra.nmr.common.ui.util.VerifyListenerUtils;
import com.solrotra.nmr.consolecomm.log.UILogs;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SettingContainerView {
    private Composite composite;
    /**
     * Null until createSettingContainer runs, so that method must be called before initCheck or
     * openConfigDialog can be used.
     */
    private TableViewer tableViewer;

    public SettingContainerView(Composite composite) {
        this.composite = composite;
    }

    /**
     * Adds the header, table group and advanced group to the parent in that order; the two-column
     * spans on the first two only take effect if the parent uses a GridLayout.
     */
    public void createSettingContainer() {
        // back btn
        Composite header = new Composite(composite, SWT.NONE);
        header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        
        RowLayout headerLayout = new RowLayout(SWT.HORIZONTAL);
        header.setLayout(headerLayout);
        
        Button backBtn = new Button(header, SWT.NONE);
        backBtn.setImage(ResourcesBuffer.getImage("com.solrotra.nmr.aichat", "resource/icon/back16.png"));
        backBtn.setToolTipText(Messages.back);
        backBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Leaving the page does not keep unsaved form edits; only the Save button writes
                // them to the manager.
                ViewsUtil.getAIChat2View().switchToChat();
            }
        });

        // create table container - table viewer and table buttons
        Group tableComposite = new Group(composite, SWT.NONE);
        tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        GridLayout groupLayout = new GridLayout(2, false);
        groupLayout.marginHeight = 5;
        groupLayout.marginWidth = 5;
        groupLayout.horizontalSpacing = 10;
        groupLayout.verticalSpacing = 10;
        tableComposite.setLayout(groupLayout);

		// create table viewer
        tableViewer = new TableViewer(tableComposite, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        Table table = tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        // Spanning one column and four rows leaves the group's second column free for the button
        // composite added later.
        GridData tableGd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 4);
		tableGd.heightHint = 300;
        table.setLayoutData(tableGd);

        // Column 0 has no text and a narrow width because the SWT.CHECK style draws the row
        // checkbox in the first column; getColumnText returns null for it.
        TableColumn checkColumn = new TableColumn(table, SWT.CHECK);
        checkColumn.setText("");
        checkColumn.setWidth(30);
        TableColumn providerColumn = new TableColumn(table, SWT.NONE);
        providerColumn.setText("Provider");
        providerColumn.setWidth(120);
        TableColumn modelColumn = new TableColumn(table, SWT.NONE);
        modelColumn.setText("Model");
        modelColumn.setWidth(240);
        
        // Each element of the List from loadConfigGroups becomes one row, and its ChatModel is
        // stored as that TableItem's data.
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        tableViewer.setLabelProvider(new ITableLabelProvider() {
            @Override
            public void addListener(ILabelProviderListener listener) {}
            @Override public void dispose() {}
            @Override
            public boolean isLabelProperty(Object element, String property) { return false; }
            @Override
            public void removeListener(ILabelProviderListener listener) {}
            @Override
            public Image getColumnImage(Object element, int columnIndex) { return null; }
            @Override
			public String getColumnText(Object element, int columnIndex) {
				// Column 1 shows the provider and column 2 the model; any other index, including
				// the checkbox column, gets null.
				ChatModel chatModel = (ChatModel) element;
				if (columnIndex == 1) {
					return chatModel.getProvider();
				} else if (columnIndex == 2) {
					return chatModel.getModel();
				}
				return null;
			}
        });

        // The input must be set before initCheck, because initCheck walks the TableItems this call
        // creates.
        tableViewer.setInput(loadConfigGroups());

		// Use SelectionListener for checkbox handling
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			@SuppressWarnings("nls")
			public void widgetSelected(SelectionEvent e) {
				// SWT.CHECK in detail means the checkbox itself was clicked; a plain row click
				// only changes the selection that Edit and Delete use.
				if (e.detail == SWT.CHECK) {
                    TableItem selectedItem = (TableItem) e.item;
					ChatModel selectedModel = (ChatModel) selectedItem.getData();
					// Update all items - only the selected one checked, others unchecked
					for (TableItem item : table.getItems()) {
						if (item != selectedItem) {
							item.setChecked(false);
						} else {
							item.setChecked(true);
						}
					}
					// Handle the currentGroup is updated after the user selects a different group
					if (!selectedModel.getName().equals(AIChatConfigManager.getInstance().getCurrentGroup())) {
						AIChatConfigManager.getInstance().updateCurrentGroup(selectedModel.getName());
						ViewsUtil.getAIChat2View().getChatArea().initModel();
					}
				}
			}
		});
		
		initCheck();

        // buttons composite
        Composite buttonComposite = new Composite(tableComposite, SWT.NONE);
        buttonComposite.setLayout(new GridLayout(1, false));

        Button newBtn = new Button(buttonComposite, SWT.PUSH);
        newBtn.setText("New");
        newBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        newBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) { openConfigDialog(null); }
        });

        Button editBtn = new Button(buttonComposite, SWT.PUSH);
        editBtn.setText("Edit");
        editBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        editBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Edit acts on the highlighted row, not the checked one, and does nothing when no
                // row is selected.
                IStructuredSelection selection = tableViewer.getStructuredSelection();
                if (!selection.isEmpty()) {
                    ChatModel group = (ChatModel) selection.getFirstElement();
                    openConfigDialog(group);
                }
            }
        });

        Button deleteBtn = new Button(buttonComposite, SWT.PUSH);
        deleteBtn.setText("Delete");
        deleteBtn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        deleteBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = tableViewer.getStructuredSelection();
                if (!selection.isEmpty()) {
                    ChatModel group = (ChatModel) selection.getFirstElement();
                    // Show confirmation dialog after selecting a group
                    if (MessageDialog.openConfirm(getShell(), Messages.title_delete_confirmation, 
                        NLS.bind(Messages.tip_delete_confirmation, group.getProvider()))) {
                        AIChatConfigManager.getInstance().deleteConfigGroup(group.getName());
                        // The rows are rebuilt and re-marked; if the deleted group was the current
                        // one, initCheck checks nothing unless the manager's current group still
                        // matches a remaining name.
                        tableViewer.setInput(loadConfigGroups());
                        initCheck();
                    }
                }
            }
        });

        // create advanced settings container
        Group advancedGroup = new Group(composite, SWT.NONE);
        advancedGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        // Four columns let each of the first three rows hold a label plus a text spanning three
        // cells, and the proxy row hold host and port label–text pairs side by side.
        GridLayout advancedGroupLayout = new GridLayout(4, false);
        advancedGroupLayout.marginHeight = 5;
        advancedGroupLayout.marginWidth = 5;
        advancedGroupLayout.horizontalSpacing = 10;
        advancedGroupLayout.verticalSpacing = 10;
        advancedGroup.setLayout(advancedGroupLayout);
        advancedGroup.setText("Advanced Settings");

        Label tempLabel = new Label(advancedGroup, SWT.NONE);
        tempLabel.setText("Temperature:");
        Text tempText = new Text(advancedGroup, SWT.BORDER);
        tempText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        tempText.setText(String.valueOf(AIChatConfigManager.getInstance().getTemperature()));
		tempText.setToolTipText("min: 0.0\nmax: 2.0");
        // The verify listener filters keystrokes, while the focus listener below enforces the 0.0
        // to 2.0 range once editing ends.
        tempText.addVerifyListener(VerifyListenerUtils.getPositiveFloatVerifyListener());
		tempText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				double min = 0.0;
				double max = 2.0;
				// For example, leaving "2.5" restores the saved temperature, while "1.2" stays in
				// the field but is stored only when Save is pressed.
				double value = min - 1; // 为空或不是数字时同样恢复为已保存的值
				try {
					value = Double.parseDouble(tempText.getText());
				} catch (NumberFormatException ex) {
				}
				if (value < min || value > max) {
					tempText.setText(String.valueOf(AIChatConfigManager.getInstance().getTemperature()));
				}
			}
		});

        Label maxTokensLabel = new Label(advancedGroup, SWT.NONE);
        maxTokensLabel.setText("Max Tokens:");
        Text maxTokensText = new Text(advancedGroup, SWT.BORDER);
        maxTokensText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        maxTokensText.setText(String.valueOf(AIChatConfigManager.getInstance().getMaxTokens()));
        maxTokensText.addVerifyListener(VerifyListenerUtils.getIntVerifyListener());

		Label contextLabel = new Label(advancedGroup, SWT.NONE);
		contextLabel.setText("Context Limit:");
		Text contextText = new Text(advancedGroup, SWT.BORDER);
		contextText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		contextText.setText(String.valueOf(AIChatConfigManager.getInstance().getContextLimit()));
		contextText.setToolTipText("min: 0\nmax: 20");
		contextText.addVerifyListener(VerifyListenerUtils.getIntVerifyListener());
		contextText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// The same check as for temperature, with integers: leaving "25" or an empty field
				// restores the saved context limit.
				double min = 0;
				double max = 20;
				int value = -1; // 为空时同样恢复为已保存的值
				try {
					value = Integer.parseInt(contextText.getText());
				} catch (NumberFormatException ex) {
				}
				if (value < min || value > max) {
					contextText.setText(String.valueOf(AIChatConfigManager.getInstance().getContextLimit()));
				}
			}
		});

        Button isProxyCheck = new Button(advancedGroup, SWT.CHECK);
        isProxyCheck.setText("Use Proxy");
        // Spanning all four columns puts the checkbox on a row of its own.
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
        gd.horizontalIndent = 5;
        isProxyCheck.setLayoutData(gd);
        isProxyCheck.setSelection(AIChatConfigManager.getInstance().isProxy());

		Label proxyHostLabel = new Label(advancedGroup, SWT.NONE);
        proxyHostLabel.setText("Proxy Host:");
		Text proxyHostText = new Text(advancedGroup, SWT.BORDER);
		proxyHostText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// A null host from the manager is shown as an empty field.
		proxyHostText.setText(AIChatConfigManager.getInstance().getProxyHost() != null
				? AIChatConfigManager.getInstance().getProxyHost() : "");

		Label proxyPortLabel = new Label(advancedGroup, SWT.NONE);
		proxyPortLabel.setText("Proxy Port:");
		Text proxyPortText = new Text(advancedGroup, SWT.BORDER);
		proxyPortText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		proxyPortText.setText(AIChatConfigManager.getInstance().getProxyPort());
		proxyPortText.addVerifyListener(VerifyListenerUtils.getIntVerifyListener());

        // save button
        Button saveBtn = new Button(advancedGroup, SWT.NONE);
		// Spans all four columns and aligns right, so Save sits alone under the form.
		saveBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 4, 1));
        saveBtn.setText("Save");
		saveBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Save parses the three numeric fields first; if any one fails, a warning is shown
				// and nothing is written to the manager.
				AIChatConfigManager manager = AIChatConfigManager.getInstance();
				float temperature;
				int maxTokens;
				int contextLimit;
				try {
					temperature = Float.parseFloat(tempText.getText());
					maxTokens = Integer.parseInt(maxTokensText.getText());
					contextLimit = Integer.parseInt(contextText.getText());
				} catch (final NumberFormatException e1) {
					MessageDialog.openWarning(getShell(), "Error", "Temperature, max tokens and context limit must be valid numbers");
					return;
				}
				boolean isProxy = isProxyCheck.getSelection();
				String proxyHost = proxyHostText.getText();
				int proxyPort = 8080;
				
				// The port is parsed even when Use Proxy is unchecked, so a non-numeric port field
				// stops Save in either case.
				try {
					proxyPort = Integer.parseInt(proxyPortText.getText());
				} catch (final NumberFormatException e1) {
					NmrLog4j.log().error("Invalid proxy port: " + proxyPortText.getText());
					MessageDialog.openWarning(getShell(), "Error", "Proxy port must be a valid number");
					return;
				}
				
				// The range is inclusive, matching the focus check: 0 and 2.0 are accepted, 2.01
				// is rejected.
				if (temperature < 0 || temperature > 2) {
					NmrLog4j.log().error("temperature value error: " + temperature);
					MessageDialog.openWarning(getShell(), "ERROR", "temperature value error： " + temperature);
					return;
				}
				// Context limits of 0 to 20 inclusive continue to the proxy checks and the save;
				// any other value falls to the error branch below.
				if (contextLimit >= 0 && contextLimit <= 20) {
					// Validate proxy settings
					if (isProxy) {
						if (proxyHost.isEmpty()) {
							MessageDialog.openWarning(getShell(), "Error", "Proxy host cannot be empty when proxy is enabled");
							return;
						}
						if (proxyPort < 1 || proxyPort > 65535) {
							MessageDialog.openWarning(getShell(), "Error", "Proxy port must be between 1 and 65535");
							return;
						}
					}
					
					// when save config, show save config success dialog
					manager.setTemperature(temperature);
					manager.setMaxTokens(maxTokens);
					manager.setContextLimit(contextLimit);
					manager.setProxyEnabled(isProxy);
					manager.setProxyHost(proxyHost);
					manager.setProxyPort(proxyPort);
					
					manager.saveproxyConfig();
					MessageDialog.openInformation(getShell(), "Success", "Settings saved successfully");
				} else {
					NmrLog4j.log().error("contextLimit value error: " + contextLimit);
					MessageDialog.openWarning(getShell(), "ERROR", "contextLimit value error: " + contextLimit);
				}
			}
		});
	}

	/**
	 * Checks the first row whose group name equals the manager's current group and stops there. No
	 * other row is unchecked, and if nothing matches, including when the current group is null, no
	 * row is checked.
	 */
	private void initCheck() {
		TableItem[] items = tableViewer.getTable().getItems();
		String currentGroup = AIChatConfigManager.getInstance().getCurrentGroup();
		for (TableItem tableItem : items) {
			ChatModel chatModel = (ChatModel) tableItem.getData();
			if (chatModel.getName().equals(currentGroup)) {
				tableItem.setChecked(true);
				break;
			}
		}
	}

	/**
	 * A null chatModel opens the dialog for a new group, and a non-null one opens it for editing
	 * that group. Only OK saves the dialog's values under the returned model's name and reloads
	 * the table. On an IOException the error is logged through UILogs and the table is left as it
	 * was.
	 */
	private void openConfigDialog(ChatModel chatModel) {
		ConfigDialog dialog = new ConfigDialog(getShell(), chatModel);
		if (dialog.open() == Dialog.OK) {
			try {
				ChatModel newModel = dialog.getConfigGroup();
				AIChatConfigManager.getInstance().saveConfigGroup(
					newModel.getName(),
					newModel.getProvider(),
					newModel.getModel(),
					newModel.getApiKey(),
					newModel.getUrl()
				);
				// Reloading rebuilds every row from the manager, so any checkbox state is lost and
				// must be restored by initCheck.
				tableViewer.setInput(loadConfigGroups());
				initCheck();
				tableViewer.refresh();
			} catch (IOException ex) {
				UILogs.error(Messages.error_save_model_group + ": " + ex.getMessage());
			}
		}
	}

    /**
     * Makes one ChatModel per group name, in the order getConfigGroups returns them, and looks
     * each field up from the manager by that name. The last argument is always false, and an empty
     * group list yields an empty table.
     */
    private List<ChatModel> loadConfigGroups() {
        return AIChatConfigManager.getInstance().getConfigGroups().stream()
                .map(name -> new ChatModel(
                        name,
                        AIChatConfigManager.getInstance().getProvider(name),
                        AIChatConfigManager.getInstance().getModel(name),
                        AIChatConfigManager.getInstance().getApiKey(name),
                        AIChatConfigManager.getInstance().getUrl(name),
                        false
                ))
                .collect(Collectors.toList());
    }

	/**
	 * All dialogs on this page use the active workbench window's shell as their parent, rather
	 * than the shell of the parent composite.
	 */
	private Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
}
