/*
 * Each test rebuilds the install folder and a server tree in which the installed version is 1.0
 * and the served one is 1.1, and whose update list replaces, creates and removes files. The test
 * then calls ToolUpdater.main and drives the window that opens. That window is found by its title
 * and its buttons by their text, and most update tests take the Begin button's UpdateListener and
 * call it directly. A DialogCloser made per test answers every option pane, and tearDown stops it
 * and disposes all frames so the next test sees only its own window.
 */
package com.prirobex.software.ToolUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the updater as a tool's install folder does: the working directory (target/test-run) is the install folder,
 * and http://update.example/ is reached through the JVM's proxy settings at a local server that serves a temporary folder
 */
public class ToolUpdaterTest {
    private static HttpServer server;
    private static File serverRoot;
    private DialogCloser dialogs;

    @BeforeClass
    public static void startServer() throws IOException {
        serverRoot = Files.createTempDirectory("update-server").toFile();
        // Port 0 takes any free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // the proxy request names its host: only update.example is served
            File file = new File(serverRoot, exchange.getRequestURI().getPath());
            boolean served = "update.example".equals(exchange.getRequestURI().getHost()) && file.isFile();
            // Files are read on each request, so a test that rewrites a server file changes the
            // very next response.
            byte[] body = served ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // These JVM-wide proxy properties send URL connections to update.example to this server
        // for the rest of the run.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        UtilityHolder.statDeleteDir(serverRoot.getPath());
    }

    @Before
    public void setUp() throws IOException {
        // Names are relative to the working directory. Deleting them, which is no error when they
        // are missing, gives every test the same start.
        for (String name : new String[] {"updator", "temp", "lib", "Demo.exe", "Demo.jar", "old.txt", "missing.txt", "serverVersion.info"}) {
            UtilityHolder.statDeleteDir(name);
        }
        write(new File("updator/version.info"), "Current Version:1.0\n");
        write(new File("Demo.jar"), "old jar");
        write(new File("old.txt"), "old");
        write(new File(serverRoot, "Demo/version.info"), "Current Version:1.1\n");
        // The log check below reads ~ lines as Replacing, + lines as Creating and - lines as
        // Removing.
        write(new File(serverRoot, "Demo/update/update.inf"), "~/Demo.exe\n~/Demo.jar\n+/lib/extra.txt\n-/old.txt\n");
        write(new File(serverRoot, "Demo/update/Demo.exe"), "new exe");
        write(new File(serverRoot, "Demo/update/Demo.jar"), "new jar");
        write(new File(serverRoot, "Demo/update/lib/extra.txt"), "extra");
        dialogs = new DialogCloser(JOptionPane.OK_OPTION);
    }

    @After
    public void tearDown() {
        dialogs.stop();
        closeWindows();
    }

    private static void closeWindows() {
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    @Test
    public void startChecksVersionAndOpensUpdaterWindow() throws IOException {
        ToolUpdater.main(new String[] {"-1", "Demo"});
        Frame window = updaterWindow();
        assertNotNull(window);
        assertNotNull(button(window, "Begin"));
        assertNotNull(button(window, "Cancel"));
        // The server still holds 1.1 against the installed 1.0. Once the server file is rewritten
        // to 1.0, a new checker reports no update.
        assertTrue(versionCheck().requiresUpdate());

        write(new File(serverRoot, "Demo/version.info"), "Current Version:1.0\n");
        assertFalse(versionCheck().requiresUpdate());
    }

    @Test
    public void startWithUnknownProjectShowsError() throws InterruptedException {
        ToolUpdater.main(new String[] {"-1", "NoSuchProject"});
        // The server has nothing under NoSuchProject, and the dialog must contain this whole text,
        // including code 0A1D.
        assertTrue(dialogs.await("Error in Update\nPlease contact supplier.\nError Code: 0A1D"));
    }

    @Test
    public void updateAppliesListAfterOk() throws IOException, InterruptedException {
        // Called on the test thread instead of clicking Begin, and with this list it returns
        // Demo.jar.
        assertEquals("Demo.jar", startAndGetListener().updateAndReturnExecuteable());

        // The closer answers the restart prompt with OK, and the file checks run only after that
        // prompt has been seen.
        assertTrue(dialogs.await("Press Ok when you are ready to restart Demo"));
        String log = find(updaterWindow(), JTextPane.class).getText();
        // The log must hold these three lines one after another, in list order.
        assertTrue(log, log.contains("Replacing - /Demo.jar\nCreating - /lib/extra.txt\nRemoving - /old.txt"));
        assertTrue(find(updaterWindow(), JProgressBar.class).getValue() > 0);
        assertEquals("new jar", read("Demo.jar"));
        assertEquals("new exe", read("Demo.exe"));
        assertEquals("extra", read("lib/extra.txt"));
        assertFalse(new File("old.txt").exists());
        // Compared without trim, so the new version file must end without a newline.
        assertEquals("Current Version:1.1", read("updator/version.info"));
        // The temp download folder must be gone afterwards.
        assertFalse(new File("temp").exists());
    }

    @Test
    public void updateDeclinedAppliesNothing() throws IOException, InterruptedException {
        dialogs.stop();
        // The old closer is stopped first so that only one timer answers, now with Cancel.
        dialogs = new DialogCloser(JOptionPane.CANCEL_OPTION);
        startAndGetListener().updateAndReturnExecuteable();

        assertTrue(dialogs.await("Press Ok when you are ready to restart Demo"));
        assertEquals("old jar", read("Demo.jar"));
        assertTrue(new File("old.txt").exists());
        assertFalse(new File("lib").exists());
        // trim is needed because the untouched file still ends with a newline.
        assertEquals("Current Version:1.0", read("updator/version.info").trim());
        assertFalse(new File("temp").exists());
    }

    @Test
    public void updateListMistakes() throws IOException, InterruptedException {
        // One line has an unknown prefix and one has a path that leaves the install folder. Each
        // must raise the corrupt-list error and change nothing.
        for (String badLine : new String[] {"*/Demo.jar", "~/../outside.txt"}) {
            write(new File(serverRoot, "Demo/update/update.inf"), "~/Demo.exe\n~/Demo.jar\n" + badLine + "\n");
            write(new File(serverRoot, "outside.txt"), "outside");
            startAndGetListener().updateAndReturnExecuteable();
            assertTrue(badLine, dialogs.await("Error in Updating - Update List is Corrupt"));
            assertEquals("old jar", read("Demo.jar"));
            assertFalse(new File("../outside.txt").exists());
            assertEquals("Current Version:1.0", read("updator/version.info").trim());
            // Clearing the messages and disposing the window keeps await and updaterWindow in the
            // next round from seeing this round's dialog and frame.
            dialogs.messages.clear();
            closeWindows();
        }

        // a listed file that the server lacks is not downloaded, and stops the update before the restart dialog
        write(new File(serverRoot, "Demo/update/update.inf"), "~/Demo.exe\n~/Demo.jar\n+/missing.txt\n+/lib/extra.txt\n");
        startAndGetListener().updateAndReturnExecuteable();
        // messages.toString is the failure text, listing any dialog that did show.
        assertTrue(dialogs.messages.toString(), dialogs.messages.isEmpty());
        assertEquals("old jar", read("Demo.jar"));
        assertFalse(new File("missing.txt").exists());
        closeWindows();

        // a file that can't be put in place (here a folder stands in its way) leaves the version as it was
        new File("lib/extra.txt").mkdirs();
        // With missing.txt now served, every download succeeds, which leaves the folder at
        // lib/extra.txt as the only obstacle.
        write(new File(serverRoot, "Demo/update/missing.txt"), "found");
        startAndGetListener().updateAndReturnExecuteable();
        assertTrue(dialogs.await("Press Ok when you are ready to restart Demo"));
        assertEquals("Current Version:1.0", read("updator/version.info").trim());

        // a missing update list ends in the 0A1G error, after Begin has disabled itself
        new File(serverRoot, "Demo/update/update.inf").delete();
        // The window from the last start is still open here because it was not disposed.
        JButton begin = button(updaterWindow(), "Begin");
        // doClick runs the listener on this thread before returning.
        begin.doClick();
        assertTrue(dialogs.await("Error Code: 0A1G"));
        assertFalse(begin.isEnabled());
    }

    @Test
    public void cancelExits() {
        ToolUpdater.main(new String[] {"-1", "Demo"});
        // Installed after the window opens. It allows every permission but turns System.exit into
        // a SecurityException carrying the status, so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // doClick runs the Cancel listener here, so its exit attempt throws into this try.
            button(updaterWindow(), "Cancel").doClick();
            fail("Cancel did not exit");
        }catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        }finally {
            // Removed in every case so that later tests run without it.
            System.setSecurityManager(null);
        }
    }

    private static UpdateChecker versionCheck() throws IOException {
        // A new checker is made per call, so the second check in
        // startChecksVersionAndOpensUpdaterWindow sees the rewritten server file.
        return new UpdateChecker("Demo", new File("updator/version.info"), "http://update.example/", "version.info");
    }

    private static UpdateListener startAndGetListener() {
        ToolUpdater.main(new String[] {"-1", "Demo"});
        // Begin's first action listener must be the UpdateListener, or the cast fails.
        return (UpdateListener) button(updaterWindow(), "Begin").getActionListeners()[0];
    }

    private static Frame updaterWindow() {
        for (Frame frame : Frame.getFrames()) {
            // Only a showing frame with this title counts, so disposed windows from earlier runs
            // are passed over.
            if (frame.isShowing() && "Updater Tool".equals(frame.getTitle())) {
                return frame;
            }
        }
        return null;
    }

    private static List<Component> components(Container container) {
        // Depth first, each parent before its children, so find and button return the first match
        // in that order.
        List<Component> all = new ArrayList<>();
        for (Component child : container.getComponents()) {
            all.add(child);
            if (child instanceof Container) {
                all.addAll(components((Container) child));
            }
        }
        return all;
    }

    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : components(container)) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }

    private static JButton button(Container container, String text) {
        for (Component component : components(container)) {
            if (component instanceof JButton && text.equals(((JButton) component).getText())) {
                return (JButton) component;
            }
        }
        return null;
    }

    private static void write(File file, String text) throws IOException {
        // getAbsoluteFile is used because a bare relative name such as Demo.jar has no parent.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
