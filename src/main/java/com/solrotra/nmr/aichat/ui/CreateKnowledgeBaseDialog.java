/*
 * A dialog that collects a name and an embedding model choice for a new knowledge base. Pressing
 * OK copies the trimmed name and the selected model into fields and validates them. The dialog
 * closes only when the name is non-empty and not already used by an existing knowledge base.
 * Callers read the result through getName and getModel after the dialog returns.
 */
package com.solrotra.nmr.aichat.ui;

import com.solrotra.nmr.aichat.language.Messages;
import com.solrotra.nmr.aichat.manager.KnowledgeBaseManager;
import com.solrotra.nmr.aichat.model.KnowledgeBase;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateKnowledgeBaseDialog extends Dialog {
    private Text txtName;

    private Combo cmbModel;

    /**
     * Null until OK is first pressed; holds the trimmed text.
     */
    private String name;

    private String model;

    public CreateKnowledgeBaseDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        // 名称
        Label lblName = new Label(container, SWT.NONE);
        lblName.setText(Messages.knowledge_base_name+":");

        txtName = new Text(container, SWT.BORDER);
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // 模型
        Label lblModel = new Label(container, SWT.NONE);
        lblModel.setText(Messages.knowledge_base_model+":");

        cmbModel = new Combo(container, SWT.READ_ONLY);
        cmbModel.setItems(getAvailableModels()); // 获取可用模型列表
        cmbModel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Preselecting the first entry means the read-only combo never yields an empty model.
        cmbModel.select(0);
        return container;
    }

    /**
     * 获取可用模型列表
     *
     * @return 模型名称数组
     */
    private String[] getAvailableModels() {
        // bge-large-en  --- 英文embedding
        // bge-large-zh --- 中文embedding
        return new String[]{"bge-large-en", "bge-large-zh"};
    }

    @Override
    protected void okPressed() {
        // Trimming makes a name of only spaces count as empty. Copying the values here keeps them
        // available after close disposes the widgets.
        name = txtName.getText().trim();
        model = cmbModel.getText();
        // If validation fails, or if a SQLException is caught and printed, super.okPressed is
        // skipped and the dialog stays open for correction.
        try {
            if (validateInput()) {
                super.okPressed();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * The checks run in order and stop at the first failure, which shows its own error message and
     * returns false.
     */
    private boolean validateInput() throws SQLException {
        if (name.isEmpty()) {
            MessageDialog.openError(getShell(), Messages.title_error, Messages.error_name_not_null);
            return false;
        }

        if (!isNameUnique(name)) {
            MessageDialog.openError(getShell(), Messages.title_error, Messages.error_name_exist);
            return false;
        }

        return true;
    }

    /**
     * The comparison is exact and case-sensitive against the manager's list, and entries with a
     * null name are skipped. For example, input "docs" is accepted when only "Docs" exists.
     */
    private boolean isNameUnique(String name) {
        List<KnowledgeBase> knowledgeBases = KnowledgeBaseManager.getInstance().getKBList();
        // 判断KB列表中是否已经存在该名称
        return !knowledgeBases.stream().anyMatch(kb -> kb.getName() != null && kb.getName().equals(name));
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the combo text captured at the last OK press, or null if OK was never pressed.
     */
    public String getModel() {
        return model;
    }
}
