/*
 * Stand-in for the NMR desktop application's perspective (the host is not available).
 */
package com.solrotra.nmr.host;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class HostPerspective implements IPerspectiveFactory {

    public static final String ID = "com.solrotra.nmr.host.perspective";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
    }
}
