/*
 * Stand-in for the NMR desktop application (not available): a workbench window with a main menu,
 * where the AI chat plug-in contributes its menu item, and one perspective.
 */
package com.solrotra.nmr.host;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class HostApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) {
        Display display = PlatformUI.createDisplay();
        try {
            int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return HostPerspective.ID;
                }

                @Override
                public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
                    return new WorkbenchWindowAdvisor(configurer) {
                        @Override
                        public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
                            return new ActionBarAdvisor(actionBarConfigurer) {
                                @Override
                                protected void fillMenuBar(IMenuManager menuBar) {
                                    menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
                                }
                            };
                        }

                        @Override
                        public void preWindowOpen() {
                            getWindowConfigurer().setInitialSize(new Point(1100, 800));
                            getWindowConfigurer().setTitle("NMR (host stand-in)");
                        }
                    };
                }
            });
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    @Override
    public void stop() {
        if (PlatformUI.isWorkbenchRunning()) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            display.syncExec(() -> PlatformUI.getWorkbench().close());
        }
    }
}
