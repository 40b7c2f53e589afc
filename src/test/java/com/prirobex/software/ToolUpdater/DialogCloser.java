/*
 * A Swing timer checks every window every 50 ms on the event thread, records each option pane's
 * message and sets the pane's value. await reads that message list from the test thread until a
 * match turns up.
 */
package com.prirobex.software.ToolUpdater;

import java.awt.Container;
import java.awt.Window;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Test helper: closes every JOptionPane dialog that opens, answering it with one option, and keeps its message,
 * so that no test blocks on a modal dialog. A dialog is answered only once it was seen showing a tick before,
 * as hiding a modal dialog while it is still being shown can leave its caller waiting
 */
class DialogCloser {
    /**
     * Copy-on-write because the timer adds messages on the event thread while await iterates over
     * them from the test thread.
     */
    final List<String> messages = new CopyOnWriteArrayList<>();
    private final Set<Window> seen = new HashSet<>();
    private final Timer timer;

    DialogCloser(int answer) {
        timer = new Timer(50, e -> {
            for (Window window : Window.getWindows()) {
                // seen.add is true on a dialog's first sighting, so the dialog is skipped that
                // tick and answered from its second. Windows are never removed from seen, so a
                // dialog is answered, and its message added again, on every tick it stays showing.
                if (window instanceof JDialog && window.isShowing() && !seen.add(window)) {
                    Container content = ((JDialog) window).getContentPane();
                    if (content.getComponentCount() > 0 && content.getComponent(0) instanceof JOptionPane) {
                        JOptionPane pane = (JOptionPane) content.getComponent(0);
                        messages.add(String.valueOf(pane.getMessage()));
                        pane.setValue(answer);
                    }
                }
            }
        });
        timer.start();
    }

    /** Waits up to ten seconds for a dialog whose message holds text */
    boolean await(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String message : messages) {
                if (message.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    void stop() {
        timer.stop();
    }
}
