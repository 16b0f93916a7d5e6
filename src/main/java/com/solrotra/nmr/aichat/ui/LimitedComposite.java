/*
 * Keeps at most maxChildren registered child controls, disposing the oldest when a newly added one
 * pushes the count over the limit. Callers create each control with this composite as parent, then
 * pass it to addManagedControl.
 */
package com.solrotra.nmr.aichat.ui;

import java.util.LinkedList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public class LimitedComposite extends Composite {
	private final int maxChildren;
    private final LinkedList<Control> childrenQueue = new LinkedList<>();

    public LimitedComposite(Composite parent, int style, int maxChildren) {
        super(parent, style);
        this.maxChildren = maxChildren;
    }

    public void addManagedControl(Control control) {
    	// Drops controls disposed elsewhere so they stop counting toward the limit.
    	childrenQueue.removeIf(Widget::isDisposed);
        if (control.getParent() != this) {
            throw new IllegalArgumentException("Control's parent must be this LimitedComposite");
        }
        childrenQueue.add(control);

        // With maxChildren 3, adding a fourth disposes the first; a limit of zero or less disposes
        // the control just added.
        while (childrenQueue.size() > maxChildren) {
            Control oldest = childrenQueue.removeFirst();
            if (!oldest.isDisposed()) {
                oldest.dispose();
            }
        }

        // Relays out the parent too, so its size follows the removed controls.
        this.layout(true);
        this.getParent().layout(true);
    }
}
