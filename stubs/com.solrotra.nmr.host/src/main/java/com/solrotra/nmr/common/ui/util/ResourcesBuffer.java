/*
 * Stand-in for the NMR host application's ResourcesBuffer (the host is not available):
 * colours, fonts and images created once, kept, and disposed with the display.
 */
package com.solrotra.nmr.common.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ResourcesBuffer {

    private static final Map<String, Resource> resources = new HashMap<>();

    private static Display display() {
        Display display = Display.getCurrent();
        return display != null ? display : Display.getDefault();
    }

    private static Resource cached(String key, java.util.function.Supplier<Resource> creator) {
        Resource resource = resources.get(key);
        if (resource == null || resource.isDisposed()) {
            if (resources.isEmpty()) {
                display().disposeExec(() -> {
                    resources.values().forEach(Resource::dispose);
                    resources.clear();
                });
            }
            resource = creator.get();
            resources.put(key, resource);
        }
        return resource;
    }

    public static Color getColor(int r, int g, int b) {
        return (Color) cached("color:" + r + "," + g + "," + b, () -> new Color(display(), r, g, b));
    }

    public static Color getSystemColor(int id) {
        return display().getSystemColor(id);
    }

    public static Font getFont(String name, int height, int style) {
        return (Font) cached("font:" + name + "," + height + "," + style, () -> new Font(display(), name, height, style));
    }

    public static Image getImage(String bundleId, String path) {
        return (Image) cached("image:" + bundleId + "/" + path, () -> {
            ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(bundleId, path);
            return (descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor()).createImage();
        });
    }
}
