/*
 * Stand-in for the NMR host application's VerifyListenerUtils (the host is not available).
 */
package com.solrotra.nmr.common.ui.util;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class VerifyListenerUtils {

    /** Accepts only digits. */
    public static VerifyListener getIntVerifyListener() {
        return e -> e.doit = e.text.matches("\\d*");
    }

    /** Accepts text that stays a non-negative decimal number (digits and one point). */
    public static VerifyListener getPositiveFloatVerifyListener() {
        return (VerifyEvent e) -> {
            String old = ((Text) e.widget).getText();
            String result = old.substring(0, e.start) + e.text + old.substring(e.end);
            e.doit = result.matches("\\d*\\.?\\d*");
        };
    }
}
