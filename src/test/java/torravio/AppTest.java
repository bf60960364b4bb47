/*
 * Drives the app end to end through its Swing windows: start launches the HTTPS server of
 * stubs/WebHosts.java in a child JVM, waits until port 443 answers, then runs App.main once in
 * this JVM for the whole class. Tests find components by walking the window trees, read and change
 * them only on the event thread through onEdt, click through invokeLater so that a modal dialog
 * cannot block the test thread, and poll with waitFor for anything loaded in the background. All
 * tests share one main window, so each test that sets a filter clears it before it returns.
 */
package torravio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.spi.ToolProvider;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job driven as a user drives it: App.main against the stand-in hosts of stubs/ (the settings
 * come from the pom), the components found in the open windows and used on the event thread.
 */
class AppTest {
    /**
     * Upper bound for each waitFor loop; with a 100 ms pause between tries, a probe that never
     * succeeds gets about 600 tries before the test fails.
     */
    private static final long LIMIT_MILLIS = 60_000;
    /**
     * Rows of both version lists with no filter set, as the cell renderer draws them (id, two
     * spaces, type in brackets) and in this order.
     */
    private static final List<String> ALL_VERSIONS = List.of("25w02a  [snapshot]", "1.21.4  [release]",
            "1.20 Pre-Release 1  [snapshot]", "b1.7.3  [old_beta]", "a1.0.4  [old_alpha]");

    /**
     * Started once before all tests and destroyed after them.
     */
    private static Process server;
    /**
     * Every test reads and drives this one window, so the page shown and the filter values left by
     * one test are what the next test finds.
     */
    private static JFrame main;

    @BeforeAll
    static void start() throws Exception {
        // Runs the server's source file directly with the java of this JVM, with its output in the
        // test console; the relative paths mean the tests must run from the project root.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/WebHosts.java", "stubs/data").inheritIO().start();
        // A failed connect gives null, so waitFor tries again; if the process has died, the
        // assertion fails at once and reaches start as an ExecutionException from onEdt, instead
        // of waiting out the full limit.
        waitFor(() -> {
            try (Socket socket = new Socket("localhost", 443)) {
                return true;
            } catch (IOException e) {
                assertTrue(server.isAlive(), "the stand-in server ended");
                return null;
            }
        });
        // The app runs in this JVM, so its windows are listed by Window.getWindows; the main
        // window is then polled for, not assumed to exist when main returns.
        App.main(new String[0]);
        // The frame holding a "Summary" toggle button is the main one; other frames the app opens,
        // such as detail windows, lack it.
        main = (JFrame) waitFor(() -> window(w -> w instanceof JFrame
                && find((JFrame) w, JToggleButton.class, b -> b.getText().equals("Summary")) != null));
    }

    @AfterAll
    static void stop() {
        // Ends only the server process; the app's windows end with the test JVM.
        server.destroy();
    }

    @Test
    void startOpensTheMainWindowWithTheLatestVersions() throws Exception {
        assertTrue(main.getTitle().endsWith(" v2.0.2"), main.getTitle());
        // texts also collects labels of pages not shown, since it checks no visibility, so this
        // passes whatever page is shown.
        List<String> labels = onEdt(() -> texts(main));
        assertTrue(labels.contains("Latest Release: 1.21.4"), labels.toString());
        assertTrue(labels.contains("Latest Snapshot: 25w02a"), labels.toString());
        assertTrue(labels.contains("Application Version: 2.0.2"), labels.toString());
    }

    @Test
    void versionListsShowEveryEntryAndNarrowBySearchAndType() throws Exception {
        // The Java page and the All Versions page show the same five rows when unfiltered.
        assertEquals(ALL_VERSIONS, rows(page("Java")));
        JList<?> list = page("All Versions");
        assertEquals(ALL_VERSIONS, rows(list));
        // Only a showing field counts, so this finds the search field of the page just shown and
        // skips fields of hidden pages.
        JTextField search = onEdt(() -> find(main, JTextField.class, Component::isShowing));
        JComboBox<?> type = onEdt(() -> find(main, JComboBox.class, Component::isShowing));

        // Matching ignores case: "pre-RELEASE" keeps "Pre-Release". The rows are read without
        // waitFor, so this relies on the list being refiltered within the setText task on the
        // event thread.
        onEdt(() -> { search.setText("pre-RELEASE"); return null; });
        assertEquals(List.of("1.20 Pre-Release 1  [snapshot]"), rows(list));
        // The search is cleared in the same task, so only the type filter narrows the list.
        onEdt(() -> { search.setText(""); type.setSelectedItem("Release"); return null; });
        assertEquals(List.of("1.21.4  [release]"), rows(list));
        // With this data, "Snapshot" keeps every row that is not a release, including old_beta and
        // old_alpha.
        onEdt(() -> { type.setSelectedItem("Snapshot"); return null; });
        assertEquals(List.of("25w02a  [snapshot]", "1.20 Pre-Release 1  [snapshot]", "b1.7.3  [old_beta]",
                "a1.0.4  [old_alpha]"), rows(list));
        // openDetails picks rows by index, so the list must be back to all five rows for later
        // tests.
        onEdt(() -> { type.setSelectedItem("All"); return null; });
    }

    @Test
    void selectingAVersionShowsItsDetails() throws Exception {
        // Row 1 of the unfiltered list is 1.21.4.
        JFrame details = openDetails(1, "1.21.4");
        String text = onEdt(() -> find(details, JTextArea.class, a -> true).getText());
        // Fragments with newlines check that each label and its value sit on separate lines.
        for (String expected : List.of("Type: release", "SHA-1: 9c1e7a3b5d2f4e6a8c0b1d3f5e7a9c2b4d6f8e0a",
                "Release Date: 2024-12-03 10:12:57 Z", "Java Version:\n21\n",
                "Client JAR URL:\nhttps://localhost/v1/objects/1.21.4/client.jar\n",
                "Server JAR URL:\nhttps://localhost/v1/objects/1.21.4/server.jar\n",
                "Asset Index ID:\n19\n", "Asset Index URL:\nhttps://localhost/v1/packages/assets-19.json\n")) {
            assertTrue(text.contains(expected), expected + " in:\n" + text);
        }
        // Closed so that later title searches by window() cannot match this frame.
        details.dispose();
    }

    @Test
    void copyPutsTheVersionJsonUrlOnTheClipboard() throws Exception {
        JFrame details = openDetails(0, "25w02a");
        // The clipboard is read only once the confirmation dialog has appeared, and the copy has
        // run by then.
        click(onEdt(() -> button(details, "Copy Version JSON URL")));
        JDialog copied = waitFor(() -> dialog("Version JSON URL copied."));
        click(onEdt(() -> button(copied, "OK")));
        assertEquals("https://piston-meta.mojang.com/v1/packages/25w02a.json",
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        details.dispose();
    }

    @Test
    void bedrockPageListsTheEditionChangelogsAndSearchesThem() throws Exception {
        JList<?> list = page("Bedrock");
        // The status label of the changelog page is recognised by its "shown." ending and by being
        // on the showing page.
        JLabel status = onEdt(() -> find(main, JLabel.class, l -> l.isShowing() && l.getText().endsWith("shown.")));
        // Changelogs arrive in the background, so the count is polled until all four are in.
        waitFor(() -> status.getText().equals("4 Bedrock changelog(s) shown."));
        // Each row is the title, four spaces, and the date.
        assertEquals(List.of("Bedrock Edition 1.21.51 Changelog    14 January 2025",
                "Bedrock Edition 1.21.50 Changelog    3 December 2024",
                "Bedrock Edition 1.21.44 Changelog    19 November 2024",
                "Bedrock Edition Preview 1.21.60.21    13 November 2024"), rows(list));

        JTextField search = onEdt(() -> find(main, JTextField.class, Component::isShowing));
        // The search also matches the date text, ignoring case: "NOVEMBER" keeps the two rows
        // dated in November.
        onEdt(() -> { search.setText("NOVEMBER"); return null; });
        assertEquals(2, rows(list).size());
        // The status count follows the filter in the same step as the rows.
        assertEquals("2 Bedrock changelog(s) shown.", status.getText());
        onEdt(() -> { search.setText("preview"); return null; });
        assertEquals(List.of("Bedrock Edition Preview 1.21.60.21    13 November 2024"), rows(list));
        // Cleared so later tests see all four changelogs.
        onEdt(() -> { search.setText(""); return null; });
    }

    @Test
    void selectingAChangelogShowsItsBodyAsText() throws Exception {
        JList<?> list = page("Bedrock");
        // Waiting for all four rows makes index 0 the first entry of the full list, not of a
        // partial load.
        waitFor(() -> list.getModel().getSize() == 4);
        // A selection event fires only on a change, so clearing first makes selecting row 0 open a
        // reader even if an earlier test left row 0 selected.
        onEdt(() -> { list.clearSelection(); list.setSelectedIndex(0); return null; });
        JFrame reader = (JFrame) waitFor(() -> window(w -> w instanceof JFrame f
                && f.getTitle().equals("Bedrock Edition 1.21.51 Changelog")));
        JTextArea area = onEdt(() -> find(reader, JTextArea.class, a -> true));
        // The area shows a text starting with "Fetching" until the body arrives.
        waitFor(() -> !area.getText().startsWith("Fetching"));
        // The body as plain text: a blank line between blocks and each list item on its own line
        // after a bullet (U+2022).
        assertEquals("Fixes for Bedrock Edition.\n\n\u2022 Fixed a crash on start\n\u2022 Boats & rafts float again",
                area.getText());
        reader.dispose();
    }

    @Test
    void updateCheckOffersTheNewerJarAndSavesIt() throws Exception {
        Path saved = Path.of(System.getProperty("user.home"), "Downloads", "TorraVio-2.1.0.jar");
        // Deleted first so the byte comparison cannot pass on a file left by an earlier run.
        Files.deleteIfExists(saved);
        click(summaryButton("Check for Updates"));
        JDialog offer = waitFor(() -> dialog("New version: 2.1.0"));
        click(onEdt(() -> button(offer, "Yes")));
        JDialog downloaded = waitFor(() -> dialog("Update downloaded successfully."));
        // The second question is answered No; the test then checks only the saved file.
        click(onEdt(() -> button(downloaded, "No")));
        // The saved file must equal byte for byte the file the server sent.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/TorraVio-2.1.0.jar")), Files.readAllBytes(saved));
    }

    @Test
    void uninstallNamesTheFolderTheCodeRunsFromAndNoKeepsIt() throws Exception {
        // Under the test classpath App loads from target/classes, so that folder is the one the
        // dialog names.
        Path classes = Path.of("target", "classes").toAbsolutePath();
        click(summaryButton("Uninstall"));
        JDialog confirm = waitFor(() -> dialog("from:\n" + classes + "?"));
        click(onEdt(() -> button(confirm, "No")));
        // The folder is checked only after the dialog has closed, so the No answer has been
        // handled.
        waitFor(() -> !confirm.isShowing());
        assertTrue(Files.isDirectory(classes));

        // Run from a JAR outside an app folder, such as a download, it names that JAR, not the folder.
        Path jar = Files.createDirectories(Path.of(System.getProperty("user.home"), "Downloads"))
                .resolve("TorraVio.jar");
        // Packs all of target/classes into the JAR; -C enters the folder first so entries keep
        // their package paths.
        ToolProvider.findFirst("jar").orElseThrow()
                .run(System.out, System.err, "cf", jar.toString(), "-C", classes.toString(), ".");
        // The parent is the platform loader, not the test's loader, so torravio.App is defined
        // again from the JAR instead of being delegated to the copy already loaded from
        // target/classes.
        try (URLClassLoader loader =
                     new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            // The cast makes the empty array the single argument of main instead of being spread
            // as varargs.
            loader.loadClass("torravio.App").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            // The second app is known by being a JFrame other than main with an Uninstall button.
            JFrame other = (JFrame) waitFor(() -> window(w -> w != main && w instanceof JFrame f
                    && button(f, "Uninstall") != null));
            click(onEdt(() -> button(other, "Uninstall")));
            JDialog fromJar = waitFor(() -> dialog("from:\n" + jar + "?"));
            click(onEdt(() -> button(fromJar, "No")));
            // Only the second frame is closed; the loader closes when the try block ends.
            onEdt(() -> { other.dispose(); return null; });
        }
    }

    @Test
    void anArticleTheHostDoesNotKnowIsAnError() {
        // httpGet is called directly, without the UI; the server answers 404 for an article id it
        // does not hold.
        Exception error = assertThrows(IllegalStateException.class, () -> App.httpGet(
                "https://feedback.minecraft.net/api/v2/help_center/en-us/articles/404.json"));
        assertTrue(error.getMessage().startsWith("HTTP 404 while requesting:"), error.getMessage());
    }

    /**
     * Precondition: no filter is set, so index picks the expected id. The text area is polled
     * until it starts with "Version: ", since details fill in after the frame opens.
     */
    private static JFrame openDetails(int index, String id) throws Exception {
        JList<?> list = page("All Versions");
        onEdt(() -> { list.clearSelection(); list.setSelectedIndex(index); return null; });
        JFrame details = (JFrame) waitFor(() -> window(w -> w instanceof JFrame f && f.getTitle().endsWith(" - " + id)));
        waitFor(() -> find(details, JTextArea.class, a -> a.getText().startsWith("Version: ")));
        return details;
    }

    /** Shows the page of that navigation button, as a click does, and gives its list. */
    private static JList<?> page(String name) throws Exception {
        show(name);
        // show only queues the click, so the showing list is polled for until the page switch has
        // run.
        return waitFor(() -> find(main, JList.class, Component::isShowing));
    }

    /** Shows the summary page and gives its button with that text. */
    private static JButton summaryButton(String text) throws Exception {
        show("Summary");
        return waitFor(() -> find(main, JButton.class, b -> b.isShowing() && b.getText().equals(text)));
    }

    private static void show(String name) throws Exception {
        // The button is looked up on the event thread, but the click runs later, so the page may
        // still be the old one when this returns.
        click(onEdt(() -> find(main, JToggleButton.class, b -> b.getText().equals(name))));
    }

    /** The text of each row of the list as its renderer shows it. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(JList<?> list) throws Exception {
        // Each row is drawn through the list's own renderer, unselected and unfocused, and its
        // text taken from the returned JLabel; the unchecked casts hold since the renderer only
        // gets values from the same model.
        return onEdt(() -> {
            JList<Object> objects = (JList<Object>) list;
            ListCellRenderer<Object> renderer = (ListCellRenderer<Object>) objects.getCellRenderer();
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < objects.getModel().getSize(); i++) {
                Object value = objects.getModel().getElementAt(i);
                rows.add(((JLabel) renderer.getListCellRendererComponent(objects, value, i, false, false)).getText());
            }
            return rows;
        });
    }

    /**
     * Collects label texts depth first over all components, shown or not; a JLabel's own children
     * are not searched.
     */
    private static List<String> texts(Container root) {
        List<String> texts = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (child instanceof JLabel label) {
                texts.add(label.getText());
            } else if (child instanceof Container container) {
                texts.addAll(texts(container));
            }
        }
        return texts;
    }

    /**
     * Depth-first, pre-order search giving the first match, or null when none matches, so it can
     * serve as a waitFor probe directly.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container container) {
                T found = find(container, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JButton button(Container root, String text) {
        // Exact text match; navigation toggle buttons are not JButtons, so they never match here.
        return find(root, JButton.class, b -> b.getText().equals(text));
    }

    private static Window window(Predicate<Window> test) {
        for (Window window : Window.getWindows()) {
            // Window.getWindows also lists disposed windows not yet collected; the isShowing check
            // leaves them out.
            if (window.isShowing() && test.test(window)) {
                return window;
            }
        }
        return null;
    }

    /** A showing option dialog whose message holds the text. */
    private static JDialog dialog(String text) {
        // String.valueOf lets a message of any type, or null, be matched as text.
        return (JDialog) window(w -> w instanceof JDialog d && find(d, JOptionPane.class,
                pane -> String.valueOf(pane.getMessage()).contains(text)) != null);
    }

    private static void click(AbstractButton button) {
        // invokeLater, not invokeAndWait, since a modal dialog opened by the click would otherwise
        // keep the test thread waiting and unable to answer it.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Runs the call on the event thread and waits; an exception from the call comes back from get
     * wrapped in an ExecutionException. Must not be called from the event thread itself, where
     * invokeAndWait throws.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Polls on the event thread until the probe gives something other than null or false. */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + LIMIT_MILLIS;
        while (true) {
            T value = onEdt(probe);
            // Boolean false counts as not yet, so boolean probes and object lookups share this
            // loop.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // The deadline is checked only after a failed try, so the probe runs at least once
            // even when it is slow.
            if (System.currentTimeMillis() > end) {
                fail("nothing came within " + LIMIT_MILLIS + " ms");
            }
            Thread.sleep(100);
        }
    }
}
