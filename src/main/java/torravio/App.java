/*
 * Builds a Swing desktop browser for game versions: at launch it downloads the version manifest
 * and reads the latest release and snapshot ids with regular expressions, along with each version
 * entry the pattern matches, then shows a window of four card pages switched by toggle buttons.
 * The version pages filter an in-memory list and open a detail window that fetches that entry's
 * own JSON on a SwingWorker. The Bedrock page walks a paged help-center articles API, keeps titles
 * mentioning Bedrock, and shows a chosen article body as plain text. Hand-written helpers (regex
 * lookups, a bracket scanner, an unescaper) stand in for a JSON library throughout. The summary
 * page also runs an update check that can download a JAR, and a self-uninstall. The shared
 * statics, the version cache and the changelog list, are written only in SwingWorker.done, which
 * runs on the event thread.
 */
package torravio;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;

/**
 * Everything is static and no instance is created; per-page UI state lives in local variables
 * captured by the listener lambdas of each page.
 */
public class App {
    private static final String APP_NAME = "Minecraft Version Browser";
	/**
	 * Shown in the window title, the summary page and the User-Agent, and compared by
	 * compareVersions against the version an update manifest reports.
	 */
	private static final String APP_VERSION = "2.0.2";
	/**
	 * Read once at class initialisation, so a -Dtorravio.updateUrl value must be set on the
	 * command line before launch; checkForUpdates refuses to run while the default host is still
	 * in the value.
	 */
	private static final String UPDATE_MANIFEST_URL =
			System.getProperty("torravio.updateUrl", "https://www.updates.example/update.json");
    /**
     * Fetched once in main; the latest block and the version entries both come from this single
     * download.
     */
    private static final String MANIFEST_URL =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    /**
     * Classpath prefix for every image; the leading slash makes Class.getResource resolve it from
     * the classpath root rather than relative to the torravio package.
     */
    private static final String ASSET_ROOT = "/torravio/assets/";
    /**
     * The %s slot takes a quoted field name; group 1 is a string value, group 2 a number such as
     * -3 or 17 or 1.5, and exactly one of the two is set on a match.
     */
    private static final Pattern STRING_FIELD = Pattern.compile("\"%s\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+(?:\\.\\d+)?))");
    /**
     * Keyed by version id; showVersionWindow overwrites the entry on every successful fetch, and
     * LinkedHashMap keeps a re-put key in its first insertion position.
     */
    private static final Map<String, VersionInfo> VERSION_CACHE = new LinkedHashMap<>();
    /**
     * Replaced as a whole list in the Bedrock worker's done method and read by that page's filter,
     * both on the event thread; starts empty until the first fetch completes.
     */
    private static List<BedrockChangelog> bedrockChangelogs = new ArrayList<>();
    /**
     * Shared by the paged articles URL in fetchBedrockChangelogs and the section page opened from
     * a version window.
     */
    private static final String BEDROCK_SECTION_ID = "360001186971";
    /**
     * Returns null rather than throwing when the resource is missing or loading fails, so every
     * caller must allow a null icon; a JLabel given null simply shows no image.
     */
    private static ImageIcon loadIcon(String path) {
        try {
            URL url = App.class.getResource(path);
            return url == null ? null : new ImageIcon(url);
        } catch (Exception e) {
            return null;
        }
    }
	/**
	 * Loads the icon afresh on each call; callers that need it several times keep their own
	 * reference.
	 */
	private static ImageIcon loadAppIcon() {
		return loadIcon(ASSET_ROOT + "app_icon.png");
	}

	/**
	 * Both support checks are needed: the taskbar as a whole and the icon feature can each be
	 * missing on a platform, and an unsupported operation is swallowed so startup never fails over
	 * an icon.
	 */
	private static void setTaskbarIcon(Image image) {
		try {
			if (Taskbar.isTaskbarSupported()) {
				Taskbar taskbar = Taskbar.getTaskbar();
				if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
					taskbar.setIconImage(image);
				}
			}
		} catch (UnsupportedOperationException ignored) {

		}
	}

    public static void main(String[] args) {
        // The manifest download below runs on the event thread inside invokeLater, so no window
        // appears until it completes or fails; any failure ends in the error dialog instead of a
        // frame.
        SwingUtilities.invokeLater(() -> {
			try {
				String manifestJson = httpGet(MANIFEST_URL);

				// Both ids are read from the first "latest" object's body, which ends at its first
				// closing brace, so the two fields must precede any nested object there.
				String latestRelease =
						extractNestedString(manifestJson, "latest", "release");
				String latestSnapshot =
						extractNestedString(manifestJson, "latest", "snapshot");

				// Without both ids the summary page cannot be built, so the whole start is treated
				// as failed.
				if (latestRelease == null || latestSnapshot == null) {
					throw new IllegalStateException("Invalid Mojang manifest.");
				}

				// Entries keep manifest order; no sorting happens anywhere, so the lists show
				// versions exactly as the manifest lists them.
				List<VersionInfo> versions = parseManifest(manifestJson);

				JFrame frame = new JFrame(APP_NAME + " v" + APP_VERSION);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(1180, 760);
				frame.setMinimumSize(new Dimension(900, 600));
				frame.setLocationRelativeTo(null);
				ImageIcon appIcon = loadAppIcon();
				if (appIcon != null) {
					frame.setIconImage(appIcon.getImage());
					// Offering a 16 by 16 copy alongside the full image lets the window system
					// pick the closest size for title bar and task switcher.
					frame.setIconImages(List.of(
							appIcon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH),
							appIcon.getImage()
					));
					setTaskbarIcon(appIcon.getImage());
				}
				frame.add(createTabs(latestRelease, latestSnapshot, versions));
				frame.setVisible(true);
				// The same icon list is applied once more after the frame becomes visible, with
				// images built from the same loaded icon.
				if (appIcon != null) {
					frame.setIconImage(appIcon.getImage());
					frame.setIconImages(List.of(
							appIcon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH),
							appIcon.getImage()
					));
				}

			} catch (Exception e) {
				e.printStackTrace();

				// A null message falls back to toString, so for example an exception thrown
				// without text still shows its class name in the dialog.
				JOptionPane.showMessageDialog(
						null,
						e.getMessage() == null ? e.toString() : e.getMessage(),
						APP_NAME,
						JOptionPane.ERROR_MESSAGE
				);
			}
		});
    }

    /**
     * Every text download goes through here: the manifest, each version JSON, the update manifest
     * and the help-center API; it blocks the calling thread until the body is read or a timeout
     * fires.
     */
    static String httpGet(String url) throws Exception {
		HttpURLConnection connection =
				(HttpURLConnection) new URL(url).openConnection();

		connection.setRequestMethod("GET");
		// Connecting may take up to 15 seconds and each read may wait up to 20 seconds before a
		// timeout exception ends the request.
		connection.setConnectTimeout(15_000);
		connection.setReadTimeout(20_000);

		// The same header set is sent to every host, the Referer included, whatever URL is
		// requested.
		connection.setRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
						"AppleWebKit/537.36 (KHTML, like Gecko) " +
						"Chrome/153.0.0.0 Safari/537.36 " +
						APP_NAME + "/" + APP_VERSION
		);

		connection.setRequestProperty(
				"Accept",
				"application/json, text/html, */*;q=0.8"
		);

		connection.setRequestProperty(
				"Accept-Language",
				"en-US,en;q=0.9"
		);

		connection.setRequestProperty(
				"Referer",
				"https://feedback.minecraft.net/hc/en-us/"
		);

		// getResponseCode sends the request and waits for the status line; redirects
		// HttpURLConnection does not follow by itself, such as a change of protocol, arrive here
		// as a 3xx code and fail the check below.
		int responseCode = connection.getResponseCode();

		// For example a 404 throws "HTTP 404 while requesting:" with the URL on the next line,
		// after the connection is closed.
		if (responseCode < 200 || responseCode >= 300) {
			connection.disconnect();
			throw new IllegalStateException(
					"HTTP " + responseCode + " while requesting:\n" + url
			);
		}

		StringBuilder response = new StringBuilder();

		// The body is always decoded as UTF-8, whatever charset the server declares.
		try (BufferedReader reader =
					 new BufferedReader(
							 new InputStreamReader(
									 connection.getInputStream(),
									 StandardCharsets.UTF_8
							 )
					 )) {

			String line;

			// readLine strips either line ending, and each line gets a single '\n' back, so CRLF
			// bodies come out with LF endings, the last line also ends in '\n', and an empty body
			// gives an empty string.
			while ((line = reader.readLine()) != null) {
				response.append(line).append('\n');
			}

		} finally {
			// Runs even when reading throws, so the connection is closed on both paths.
			connection.disconnect();
		}

		return response.toString();
	}

    /**
     * Scans the manifest text rather than parsing it; the result holds one VersionInfo per match,
     * in document order, and an empty list when nothing matches.
     */
    private static List<VersionInfo> parseManifest(String json) {
        List<VersionInfo> versions = new ArrayList<>();

        // The six keys must appear in this order after an opening brace; DOTALL lets each lazy gap
        // cross line breaks, and each value stops at its first double quote.
        Pattern pattern = Pattern.compile(
                "\\{\\s*\"id\"\\s*:\\s*\"([^\"]+)\".*?" +
                "\"type\"\\s*:\\s*\"([^\"]+)\".*?" +
                "\"url\"\\s*:\\s*\"([^\"]+)\".*?" +
                "\"time\"\\s*:\\s*\"([^\"]+)\".*?" +
                "\"releaseTime\"\\s*:\\s*\"([^\"]+)\".*?" +
                "\"sha1\"\\s*:\\s*\"([^\"]+)\"",
                Pattern.DOTALL
        );

        Matcher matcher = pattern.matcher(json);

        // Each find resumes after the end of the previous match, so one entry is consumed per
        // iteration.
        while (matcher.find()) {
            VersionInfo version = new VersionInfo();

            version.id = matcher.group(1);
            version.type = matcher.group(2);
            version.versionJsonUrl = matcher.group(3);
            version.time = matcher.group(4);
            version.releaseTime = matcher.group(5);
            version.sha1 = matcher.group(6);

            versions.add(version);
        }

        return versions;
    }

    /**
     * Finds the named object, then reads one field from its body with extractString; returns null
     * when the object is absent and whatever extractString gives otherwise.
     */
    private static String extractNestedString(
            String json,
            String objectName,
            String fieldName
    ) {
        // The lazy body capture ends at the first closing brace, so an object with a nested object
        // is cut short at that nested object's end.
        Pattern objectPattern = Pattern.compile(
                "\"" + Pattern.quote(objectName) + "\"\\s*:\\s*\\{(.*?)\\}",
                Pattern.DOTALL
        );

        Matcher objectMatcher = objectPattern.matcher(json);

        if (!objectMatcher.find()) {
            return null;
        }

        return extractString(objectMatcher.group(1), fieldName);
    }

    /**
     * STRING_FIELD is only a template: %s is filled with the quoted field name before compiling.
     * The value stops at the first double quote and is not unescaped; a number is read as written.
     * The first occurrence wins.
     */
    private static String extractString(String json, String fieldName) {
        Pattern pattern = Pattern.compile(
                String.format(STRING_FIELD.pattern(), Pattern.quote(fieldName))
        );

        Matcher matcher = pattern.matcher(json);

        return matcher.find() ? (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) : null;
    }

    /**
     * Same first-closing-brace rule as extractNestedString; used for assetIndex, client, server
     * and javaVersion, whose fields sit before any inner object.
     */
    private static String extractObject(String json, String name) {
        Pattern pattern = Pattern.compile(
                "\"" + Pattern.quote(name) + "\"\\s*:\\s*\\{(.*?)\\}",
                Pattern.DOTALL
        );

        Matcher matcher = pattern.matcher(json);

        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Assembles the main window content: a navigation strip on top and a CardLayout of four pages
     * in the centre.
     */
    private static JPanel createTabs(
            String latestRelease,
            String latestSnapshot,
            List<VersionInfo> versions
    ) {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.WHITE);

        JPanel navigationBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navigationBar.setBackground(new Color(238, 243, 248));
        navigationBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(120, 150, 185)));

        CardLayout cardLayout = new CardLayout();
        JPanel pages = new JPanel(cardLayout);

        // Each card name here must equal the text of the matching navigation button, because the
        // button's listener passes its own text to CardLayout.show.
        pages.add(createSummaryPanel(latestRelease, latestSnapshot), "Summary");
        pages.add(createVersionBrowserPanel(versions, "All Minecraft Versions"), "All Versions");
        pages.add(createVersionBrowserPanel(filterJavaVersions(versions), "Java Edition Versions"), "Java");
        // Building this card already queues its first changelog fetch, so the request starts at
        // launch rather than when the tab is first opened.
        pages.add(createBedrockPanel(), "Bedrock");

        // The group keeps exactly one toggle selected; deselecting the others is left to it, but
        // recolouring them is done in the listener.
        ButtonGroup group = new ButtonGroup();
        addNavigationButton(navigationBar, group, cardLayout, pages, "Summary", true);
        addNavigationButton(navigationBar, group, cardLayout, pages, "All Versions", false);
        addNavigationButton(navigationBar, group, cardLayout, pages, "Java", false);
        addNavigationButton(navigationBar, group, cardLayout, pages, "Bedrock", false);

        root.add(navigationBar, BorderLayout.NORTH);
        root.add(pages, BorderLayout.CENTER);
        return root;
    }

    /**
     * Adds one toggle to the strip; the caller decides which single button starts selected.
     */
    private static void addNavigationButton(
            JPanel navigationBar,
            ButtonGroup group,
            CardLayout cardLayout,
            JPanel pages,
            String name,
            boolean selected
    ) {
        JToggleButton button = new JToggleButton(name);
        button.setFont(new Font("Segoe UI", Font.BOLD, 13));
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createEmptyBorder(9, 16, 9, 16));
        button.setOpaque(true);
        // Selected buttons are drawn white and the rest in the strip colour, matching the tab
        // under them.
        button.setBackground(selected ? Color.WHITE : new Color(238, 243, 248));
        button.setForeground(new Color(35, 55, 80));
        button.addActionListener(event -> {
            cardLayout.show(pages, name);
            // Every toggle is repainted from its own selected state, because the group deselects
            // the previous button without touching its background.
            for (Component component : navigationBar.getComponents()) {
                if (component instanceof JToggleButton other) {
                    other.setBackground(other.isSelected() ? Color.WHITE : new Color(238, 243, 248));
                }
            }
            // Forces layout and painting of the newly shown card.
            pages.revalidate();
            pages.repaint();
        });
        group.add(button);
        navigationBar.add(button);
        // setSelected fires no ActionEvent, so the starting card has to be shown explicitly here.
        if (selected) {
            button.setSelected(true);
            cardLayout.show(pages, name);
        }
    }

    /**
     * The summary card: a background image behind seven stacked rows of labels and buttons.
     */
    private static JPanel createSummaryPanel(String latestRelease, String latestSnapshot) {
        JPanel panel = new JPanel() {
            // Loaded once per panel instance and null when the resource is missing, in which case
            // only the default background is painted.
            private final Image backgroundImage = getImage(ASSET_ROOT + "background.jpg");

            @Override
            protected void paintComponent(Graphics g) {
                // The default background is painted first and the image is then stretched to the
                // panel's current size on each repaint; Swing paints child components after this
                // method, so the labels stay on top.
                super.paintComponent(g);

                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0,
                            getWidth(), getHeight(), this);
                }
            }
        };

        // Seven rows, one per component added at the end of this method.
        panel.setLayout(new GridLayout(7, 1, 10, 8));

        ImageIcon appIcon = loadAppIcon();
		// With no app icon the label carries a null icon and stays empty, keeping its row in the
		// grid.
		JLabel appIconLabel = new JLabel(
				appIcon == null ? null : new ImageIcon(appIcon.getImage().getScaledInstance(32, 32, Image.SCALE_SMOOTH)),
				JLabel.CENTER
		);

        JLabel releaseLabel = new JLabel(
                "Latest Release: " + latestRelease,
                loadIcon(ASSET_ROOT + "release.png"),
                JLabel.CENTER
        );

        releaseLabel.setForeground(new Color(173, 216, 230));
        releaseLabel.setFont(new Font("Segoe UI", Font.BOLD, 20));

        JLabel snapshotLabel = new JLabel(
                "Latest Snapshot: " + latestSnapshot,
                loadIcon(ASSET_ROOT + "snapshot.png"),
                JLabel.CENTER
        );

        snapshotLabel.setForeground(new Color(255, 215, 0));
        snapshotLabel.setFont(new Font("Segoe UI", Font.BOLD, 20));

		JLabel versionLabel = new JLabel("Application Version: " + APP_VERSION, JLabel.CENTER);
		versionLabel.setForeground(Color.GRAY);
		versionLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));

        JLabel sourceLabel = new JLabel(
                "Mojang manifest: version_manifest_v2.json",
                JLabel.CENTER
        );

        sourceLabel.setForeground(Color.GRAY);

        JLabel hintLabel = new JLabel(
                "Select a version to fetch its complete version JSON.",
                JLabel.CENTER
        );

        hintLabel.setForeground(Color.GRAY);

		JButton updateButton = new JButton("Check for Updates");
		updateButton.setToolTipText("Check the configured update manifest and download a newer JAR.");
		// Passing true means the "no update" result is also reported, not only a newer version.
		updateButton.addActionListener(event -> checkForUpdates(panel, true));
		JButton uninstallButton = new JButton("Uninstall");
		uninstallButton.setToolTipText("Launch the Minecraft Version Browser uninstaller.");
		uninstallButton.addActionListener(event -> launchUninstaller(panel));

		// Transparent so the background image shows through behind the two buttons.
		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		actionPanel.setOpaque(false);
		actionPanel.add(updateButton);
		actionPanel.add(uninstallButton);
        panel.add(appIconLabel);
        panel.add(releaseLabel);
        panel.add(snapshotLabel);
		panel.add(versionLabel);
        panel.add(sourceLabel);
        panel.add(hintLabel);
		panel.add(actionPanel);

        return panel;
    }

	/**
	 * Offers two paths: a fixed installer uninstaller if that file exists, otherwise deleting the
	 * folder or file this code was loaded from through a PowerShell command.
	 */
	private static void launchUninstaller(Component from) {
		// A fixed Windows path; on other systems this check simply fails and the fallback branch
		// runs.
		Path uninstaller = Path.of("C:\\Program Files\\TorraVio\\unins000.exe");
		if (Files.isRegularFile(uninstaller)) {
			int answer = JOptionPane.showConfirmDialog(
					from,
					"This will start the Minecraft Version Browser uninstaller. Continue?",
					APP_NAME,
					JOptionPane.YES_NO_OPTION
			);
			if (answer == JOptionPane.YES_OPTION) {
				try {
					// Started without waiting; the working directory is the uninstaller's folder
					// and this program keeps running.
					new ProcessBuilder(uninstaller.toString())
							.directory(uninstaller.getParent().toFile())
							.start();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(
							from,
							"Could not start the uninstaller:\n" + e.getMessage(),
							APP_NAME,
							JOptionPane.ERROR_MESSAGE
					);
				}
			}
			// Once the fixed uninstaller exists, the fallback never runs, whether the user
			// declines or the start fails.
			return;
		}

		// Without an installer-provided uninstaller, fall back to what this code runs from.
		final Path removalTarget;
		try {
			// The code source is the JAR file when running from a JAR, or the classes directory
			// when running from a build folder; toURI turns escaped characters such as %20 into a
			// usable path.
			Path codeSource = Paths.get(App.class.getProtectionDomain()
					.getCodeSource()
					.getLocation()
					.toURI())
					.toAbsolutePath();
			Path codeFolder = Files.isDirectory(codeSource) ? codeSource : codeSource.getParent();
			// A last folder named app, in any case, is stepped over, so the whole parent folder is
			// removed, not just app. Elsewhere, such as a JAR in Downloads, only the code source
			// itself is removed, not the folder holding it. getFileName is null at a filesystem
			// root, which keeps the code source.
			removalTarget = codeFolder.getFileName() != null
					&& "app".equalsIgnoreCase(codeFolder.getFileName().toString())
					? codeFolder.getParent()
					: codeSource;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					from,
					"Could not locate this installation:\n" + e.getMessage(),
					APP_NAME,
					JOptionPane.ERROR_MESSAGE
			);
			return;
		}

		// A null result from the lookup above or a missing target stops here, before anything is
		// deleted.
		if (removalTarget == null || !Files.exists(removalTarget)) {
			JOptionPane.showMessageDialog(
					from,
					"Could not locate the Minecraft Version Browser installation folder.",
					APP_NAME,
					JOptionPane.ERROR_MESSAGE
			);
			return;
		}

		// Nothing is removed unless the user answers yes to this prompt naming the exact target.
		int answer = JOptionPane.showConfirmDialog(
				from,
				"Remove Minecraft Version Browser and its bundled Java runtime from:\n" + removalTarget + "?",
				APP_NAME,
				JOptionPane.YES_NO_OPTION
		);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}

		try {
			// PowerShell single-quoted strings escape a quote by doubling it, so a folder a'b
			// becomes the literal 'a''b' and the path cannot end the string early.
			String targetPath = removalTarget.toString().replace("'", "''");
			// The child waits two seconds before deleting; -LiteralPath keeps characters such as [
			// ] in the path from being read as wildcards, and -Recurse -Force removes folder
			// contents, including read-only files.
			String command = "$path = '" + targetPath + "'; "
					+ "Start-Sleep -Seconds 2; "
					+ "Remove-Item -LiteralPath $path -Recurse -Force";
			// The command runs without a visible window or a user profile.
			new ProcessBuilder("powershell.exe", "-NoProfile", "-WindowStyle", "Hidden", "-Command", command).start();
			// This process exits at once after launching the child, during the child's two-second
			// wait.
			System.exit(0);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(
					from,
					"Could not remove the installation:\n" + e.getMessage(),
					APP_NAME,
					JOptionPane.ERROR_MESSAGE
			);
		}
	}

	/**
	 * Fetches the update manifest on a worker, compares its version with APP_VERSION, and offers a
	 * download only when the remote one is strictly newer.
	 */
	private static void checkForUpdates(Component from, boolean userInitiated) {
		// The manifest URL still points at the placeholder host, so updates are disabled.
		if (UPDATE_MANIFEST_URL.contains("www.updates.example")) {
			JOptionPane.showMessageDialog(
					SwingUtilities.getWindowAncestor(from),
					"Update checking is not configured yet.\n\nSet UPDATE_MANIFEST_URL in App.java to your online update.json file.",
					"Updates",
					JOptionPane.INFORMATION_MESSAGE
			);
			return;
		}

		SwingWorker<UpdateInfo, Void> worker = new SwingWorker<>() {
			@Override
			protected UpdateInfo doInBackground() throws Exception {
				// Runs off the event thread; any exception here surfaces later through get in
				// done.
				String json = httpGet(UPDATE_MANIFEST_URL);
				UpdateInfo info = new UpdateInfo();
				// jsonString returns an empty string for a missing or null field and the digits
				// for a number, so "version": 3 is read as "3".
				info.version = jsonString(json, "version");
				info.jarUrl = jsonString(json, "jarUrl");
				// These empty checks are what rejects an incomplete manifest, since jsonString
				// never returns null.
				if (info.version.isEmpty()) {
					throw new IllegalStateException("Update manifest does not contain a version.");
				}
				if (info.jarUrl.isEmpty()) {
					throw new IllegalStateException("Update manifest does not contain jarUrl.");
				}
				return info;
			}

			@Override
			protected void done() {
				try {
					// An exception thrown in doInBackground arrives here wrapped in an
					// ExecutionException, whose message is what the error dialog shows.
					UpdateInfo update = get();
					// For example 2.0.10 against 2.0.2 compares 10 with 2 in the third part and
					// returns a positive value, so the offer appears; an equal or older version
					// falls through.
					if (compareVersions(update.version, APP_VERSION) > 0) {
						int choice = JOptionPane.showConfirmDialog(
								SwingUtilities.getWindowAncestor(from),
								"A new version is available.\n\nCurrent version: " + APP_VERSION + "\nNew version: " + update.version + "\n\nDownload the update JAR now?",
								APP_NAME + " Update",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.INFORMATION_MESSAGE
						);
						if (choice == JOptionPane.YES_OPTION) {
							downloadUpdate(SwingUtilities.getWindowAncestor(from), update);
						}
					} else if (userInitiated) {
						JOptionPane.showMessageDialog(
								SwingUtilities.getWindowAncestor(from),
								"You are using the latest available version.\n\nCurrent version: " + APP_VERSION + "\nLatest version: " + update.version,
								"No Update Available",
								JOptionPane.INFORMATION_MESSAGE
						);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(from),
							"Unable to check for updates.\n\n" + e.getMessage(),
							"Update Check",
							JOptionPane.ERROR_MESSAGE
					);
				}
			}
		};
		worker.execute();
	}

	/**
	 * Downloads the update JAR into the user's Downloads folder on a worker, then offers to open
	 * that folder.
	 */
	private static void downloadUpdate(Component from, UpdateInfo update) {
		SwingWorker<Path, Void> worker = new SwingWorker<>() {
			@Override
			protected Path doInBackground() throws Exception {
				// The folder is created when absent; createDirectories does nothing if it already
				// exists.
				Path downloads = Paths.get(System.getProperty("user.home"), "Downloads");
				Files.createDirectories(downloads);
				// Any character outside letters, digits, dot, underscore and hyphen becomes an
				// underscore, so a version "2.1 beta/x" gives the file name
				// TorraVio-2.1_beta_x.jar.
				String safeVersion = update.version.replaceAll("[^A-Za-z0-9._-]", "_");
				Path target = downloads.resolve("TorraVio-" + safeVersion + ".jar");
				HttpURLConnection connection = (HttpURLConnection) new URL(update.jarUrl).openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(15_000);
				// Reads may wait up to 60 seconds, longer than the 20 seconds httpGet allows, for
				// a binary download.
				connection.setReadTimeout(60_000);
				connection.setRequestProperty("User-Agent", APP_NAME + "/" + APP_VERSION);
				connection.setRequestProperty("Accept", "application/java-archive, application/octet-stream, */*");
				int status = connection.getResponseCode();
				if (status < 200 || status >= 300) {
					throw new IllegalStateException("HTTP " + status + " while downloading:\n" + update.jarUrl);
				}
				try (InputStream inputStream = connection.getInputStream()) {
					// REPLACE_EXISTING overwrites an earlier download of the same version instead
					// of failing.
					Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
				} finally {
					connection.disconnect();
				}
				return target;
			}

			@Override
			protected void done() {
				try {
					Path file = get();
					int open = JOptionPane.showConfirmDialog(
							SwingUtilities.getWindowAncestor(from),
							"Update downloaded successfully.\n\n" + file.toAbsolutePath() + "\n\nOpen the download folder?",
							"Update Downloaded",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE
					);
					if (open == JOptionPane.YES_OPTION) {
						// The folder's file URI is handed to the desktop browse action, which
						// opens it in the system's file browser where supported.
						openUrl(file.getParent().toUri().toString());
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(
							SwingUtilities.getWindowAncestor(from),
							"Unable to download the update.\n\n" + e.getMessage(),
							"Update Download",
							JOptionPane.ERROR_MESSAGE
					);
				}
			}
		};
		worker.execute();
	}

	/**
	 * Compares dot-separated versions part by part and returns the first non-zero Integer.compare,
	 * or 0 when all parts agree; a null argument throws at trim.
	 */
	static int compareVersions(String left, String right) {
		String[] leftParts = left.trim().split("\\.");
		String[] rightParts = right.trim().split("\\.");
		// A missing part counts as 0, so 2.0 and 2.0.0 compare equal, and 2.1 is greater than
		// 2.0.9 because 1 beats 0 in the second part.
		int max = Math.max(leftParts.length, rightParts.length);
		for (int i = 0; i < max; i++) {
			int leftValue = i < leftParts.length ? parseVersionPart(leftParts[i]) : 0;
			int rightValue = i < rightParts.length ? parseVersionPart(rightParts[i]) : 0;
			if (leftValue != rightValue) {
				return Integer.compare(leftValue, rightValue);
			}
		}
		return 0;
	}

	/**
	 * Uses only the first run of digits in a part: "1-beta" gives 1, "rc2" gives 2, and "beta"
	 * gives 0; a run too large for an int throws NumberFormatException.
	 */
	private static int parseVersionPart(String value) {
		Matcher matcher = Pattern.compile("(\\d+)").matcher(value);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/**
	 * Filled from the update manifest; both fields are non-empty strings once doInBackground
	 * returns.
	 */
	private static class UpdateInfo {
		String version;
		String jarUrl;
	}
    /**
     * One list page with a search box and a type filter; the full list passed in never changes,
     * and the shown model is rebuilt from it on each change.
     */
    private static JPanel createVersionBrowserPanel(List<VersionInfo> versions, String title) {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel topBar = new JPanel(new BorderLayout(8, 8));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));

        JTextField searchField = new JTextField();
        searchField.setToolTipText("Search versions...");

        JComboBox<String> typeFilter = new JComboBox<>(
                new String[]{"All", "Release", "Snapshot"}
        );

        JPanel filterPanel = new JPanel(new BorderLayout(8, 8));
        filterPanel.add(new JLabel("Type:"), BorderLayout.WEST);
        filterPanel.add(typeFilter, BorderLayout.CENTER);

        topBar.add(titleLabel, BorderLayout.WEST);
        topBar.add(searchField, BorderLayout.CENTER);
        topBar.add(filterPanel, BorderLayout.EAST);

        DefaultListModel<VersionInfo> model = new DefaultListModel<>();
        JList<VersionInfo> versionList = new JList<>(model);
        versionList.setFont(new Font("Consolas", Font.PLAIN, 14));
        versionList.setCellRenderer(new VersionRenderer());

        // Clears the model and re-adds every version passing both filters, keeping the original
        // order; called on each search edit, filter change and once at build time.
        Runnable refreshList = () -> {
            String query = searchField.getText().trim().toLowerCase();
            String selectedType = String.valueOf(typeFilter.getSelectedItem());

            model.clear();

            for (VersionInfo version : versions) {
                // The search is a case-insensitive substring match on the id only, and an empty or
                // all-space query matches every version.
                boolean matchesSearch =
                        query.isEmpty() || version.id.toLowerCase().contains(query);

                // "Snapshot" here means any type other than release, so every non-release entry,
                // whatever its type string, is listed under it.
                boolean matchesType =
                        selectedType.equals("All") ||
                        (selectedType.equals("Release") &&
                                version.type.equalsIgnoreCase("release")) ||
                        (selectedType.equals("Snapshot") &&
                                !version.type.equalsIgnoreCase("release"));

                if (matchesSearch && matchesType) {
                    model.addElement(version);
                }
            }
        };

        // All three document callbacks rebuild the list, so typing, deleting and attribute changes
        // each trigger a full refresh.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refreshList.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refreshList.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refreshList.run();
            }
        });

        typeFilter.addActionListener(e -> refreshList.run());

        // Adjusting events during a drag are skipped; clearing the model during a refresh leaves
        // no selection, which arrives here as null and is ignored.
        versionList.addListSelectionListener((ListSelectionEvent event) -> {
            if (event.getValueIsAdjusting()) {
                return;
            }

            VersionInfo selected = versionList.getSelectedValue();

            if (selected != null) {
                // Each new selection opens its own window; clicking the already selected row fires
                // no event and opens nothing.
                showVersionWindow(selected);
            }
        });

        // Fills the list once so the page is not empty before the user types.
        refreshList.run();

        panel.add(topBar, BorderLayout.NORTH);
        panel.add(new JScrollPane(versionList), BorderLayout.CENTER);

        return panel;
    }

    private static List<VersionInfo> filterJavaVersions(List<VersionInfo> versions) {
        return new ArrayList<>(versions);
    }

    /**
     * The Bedrock card: a search box over the fetched changelog list, a fetch button and a status
     * line.
     */
    private static JPanel createBedrockPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel topBar = new JPanel(new BorderLayout(8, 8));
        JLabel titleLabel = new JLabel("Bedrock Edition Changelogs",
                loadIcon(ASSET_ROOT + "bedrock.png"), JLabel.LEFT);
        titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));

        JTextField searchField = new JTextField();
        searchField.setToolTipText("Search Bedrock changelogs...");

        JButton refreshButton = new JButton("Fetch Changelogs");
        topBar.add(titleLabel, BorderLayout.WEST);
        topBar.add(searchField, BorderLayout.CENTER);
        topBar.add(refreshButton, BorderLayout.EAST);

        DefaultListModel<BedrockChangelog> model = new DefaultListModel<>();
        JList<BedrockChangelog> list = new JList<>(model);
        list.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        // Each cell shows title and formatted date with the Bedrock icon, which is loaded again
        // for every cell painted.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> lst, Object value,
                    int index, boolean selected, boolean focused) {
                JLabel label = (JLabel) super.getListCellRendererComponent(
                        lst, value, index, selected, focused);
                if (value instanceof BedrockChangelog changelog) {
                    label.setText(changelog.title + "    " + changelog.date);
                    label.setIcon(loadIcon(ASSET_ROOT + "bedrock.png"));
                }
                return label;
            }
        });

        // Stays visible until the first fetch ends, since that fetch is queued as soon as the
        // panel is built.
        JLabel statusLabel = new JLabel("Fetching official Bedrock changelogs...");

        // Filters the shared list by a case-insensitive substring of the title or the formatted
        // date text, so a month name typed in the box also matches.
        Runnable refreshList = () -> {
            String query = searchField.getText().trim().toLowerCase();
            model.clear();
            for (BedrockChangelog changelog : bedrockChangelogs) {
                if (!query.isEmpty()
                        && !changelog.title.toLowerCase().contains(query)
                        && !changelog.date.toLowerCase().contains(query)) {
                    continue;
                }
                model.addElement(changelog);
            }
            // The status counts only the rows shown after filtering, for example 3 of 40 fetched
            // items for a narrow query.
            statusLabel.setText(model.size() + " Bedrock changelog(s) shown.");
        };

        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refreshList.run(); }
            @Override public void removeUpdate(DocumentEvent e) { refreshList.run(); }
            @Override public void changedUpdate(DocumentEvent e) { refreshList.run(); }
        });

        refreshButton.addActionListener(e -> {
            // Disabling the button while a fetch runs keeps two workers from racing to replace the
            // shared list.
            refreshButton.setEnabled(false);
            statusLabel.setText("Fetching official Bedrock changelogs...");
            new SwingWorker<List<BedrockChangelog>, Void>() {
                @Override
                protected List<BedrockChangelog> doInBackground() throws Exception {
                    return fetchBedrockChangelogs();
                }

                @Override
                protected void done() {
                    // Re-enabled before reading the result, so the button comes back after failure
                    // as well as success.
                    refreshButton.setEnabled(true);
                    try {
                        // The list is replaced only on success; after a failure the earlier list
                        // stays and the status shows the error.
                        bedrockChangelogs = get();
                        refreshList.run();
                    } catch (Exception ex) {
                        statusLabel.setText("Unable to fetch Bedrock changelogs: "
                                + ex.getMessage());
                    }
                }
            }.execute();
        });

        // Like the version list, each fresh selection opens a separate article window.
        list.addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                BedrockChangelog selected = list.getSelectedValue();
                if (selected != null) {
                    showBedrockChangelog(selected);
                }
            }
        });

        panel.add(topBar, BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(statusLabel, BorderLayout.SOUTH);
        // Queued after this method returns, so the panel exists before the first fetch starts.
        SwingUtilities.invokeLater(refreshButton::doClick);
        return panel;
    }

    /**
     * Collects Bedrock changelog articles page by page, in the order the API returns them,
     * deduplicated by URL.
     */
    private static List<BedrockChangelog> fetchBedrockChangelogs()
            throws Exception {
        List<BedrockChangelog> results = new ArrayList<>();
        // At most 20 pages of 30 articles, so no more than 600 articles are examined in one fetch.
        for (int page = 1; page <= 20; page++) {
            String json = httpGet("https://feedback.minecraft.net/api/v2/help_center/en-us/sections/"
                    + BEDROCK_SECTION_ID + "/articles.json?page=" + page + "&per_page=30");
            // An empty or missing articles array on a page ends the walk.
            List<String> objects = extractJsonObjects(json, "articles");
            if (objects.isEmpty()) {
                break;
            }
            int before = results.size();
            for (String object : objects) {
                String title = jsonString(object, "title");
                String url = jsonString(object, "html_url");
                String date = jsonString(object, "created_at");
                // Article ids are JSON numbers, which jsonString returns as the digits written.
                String id = jsonString(object, "id");
                // Only titles containing "bedrock" in any letter case are kept; the other articles
                // in the section are skipped.
                if (title.isEmpty() || !title.toLowerCase().contains("bedrock")) {
                    continue;
                }
                // With no html_url the article page address is built from the id.
                if (url.isEmpty()) {
                    url = "https://feedback.minecraft.net/hc/en-us/articles/" + id;
                }
                // A linear scan over what is already collected; an article repeated across pages
                // is kept once.
                if (containsChangelog(results, url)) {
                    continue;
                }
                BedrockChangelog changelog = new BedrockChangelog();
                changelog.id = id;
                changelog.title = title;
                changelog.url = url;
                changelog.date = formatApiDate(date);
                results.add(changelog);
            }
            // A short page that added nothing new is treated as the last one.
            if (results.size() == before && objects.size() < 30) {
                break;
            }
            // Looks up the first next_page key in the page text; a JSON null becomes an empty
            // string in jsonString, and the text "null" is checked as well.
            String nextPage = jsonString(json, "next_page");
            if (nextPage.isEmpty() || "null".equalsIgnoreCase(nextPage)) {
                break;
            }
        }
        return results;
    }

    /**
     * True when any collected changelog has exactly this URL, compared case-sensitively.
     */
    private static boolean containsChangelog(List<BedrockChangelog> values,
                                             String url) {
        for (BedrockChangelog value : values) {
            if (value.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads one article and returns its body as plain text; blocks, so it is only called from
     * a worker.
     */
    private static String fetchBedrockArticleBody(BedrockChangelog changelog)
            throws Exception {
        // Without an id no request is made, and the message with the article URL becomes the
        // window text instead.
        if (changelog.id == null || changelog.id.isEmpty()) {
            return "Unable to determine the article ID.\n\n" + changelog.url;
        }
        String json = httpGet("https://feedback.minecraft.net/api/v2/help_center/en-us/articles/"
                + changelog.id + ".json");
        // The HTML body is preferred; body_text is only tried when body is absent or empty.
        String html = jsonString(json, "body");
        if (html.isEmpty()) {
            html = jsonString(json, "body_text");
        }
        if (html.isEmpty()) {
            throw new IllegalStateException("The official API returned no article body.");
        }
        return htmlToPlainText(html);
    }

    /**
     * Formats an ISO-8601 timestamp with offset as day, full month name and four-digit year; empty
     * or null gives an empty string and an unparseable value is returned unchanged.
     */
    private static String formatApiDate(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return OffsetDateTime.parse(value)
                    .format(DateTimeFormatter.ofPattern("d MMMM yyyy"));
        } catch (Exception ignored) {
            return value;
        }
    }

    // Collects the top-level objects of the named JSON array, skipping braces inside strings.
    static List<String> extractJsonObjects(String json, String arrayName) {
        List<String> objects = new ArrayList<>();
        // The key is found by its first quoted occurrence anywhere in the text, and the array is
        // taken to start at the next '[' after it.
        int key = json.indexOf("\"" + arrayName + "\"");
        if (key < 0) {
            return objects;
        }
        int start = json.indexOf('[', key);
        if (start < 0) {
            return objects;
        }
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        int objectStart = -1;
        // Tracks string state and brace depth; for [{"a":"}"},{"b":{}}] it returns two objects,
        // because the brace inside the string is skipped and the inner {} only changes depth.
        for (int i = start + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            // Inside a string only escapes and the closing quote matter, and a backslash-escaped
            // quote does not end the string.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth == 0) {
                    objectStart = i;
                }
                depth++;
            } else if (c == '}') {
                depth--;
                // The objectStart guard ignores a closing brace with no opening brace seen at
                // depth zero.
                if (depth == 0 && objectStart >= 0) {
                    objects.add(json.substring(objectStart, i + 1));
                    objectStart = -1;
                }
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return objects;
    }

    /**
     * Only a quoted string, a number (read as written) or the literal null matches. A boolean value
     * for the key does not, so the search moves on to a later occurrence of the key or finds
     * nothing. Absent and null both give "", never null, which is why callers test with isEmpty.
     */
    static String jsonString(String json, String key) {
        // The string branch accepts backslash escapes, so "A \"B\"" is captured whole and then
        // unescaped to A "B"; DOTALL lets a value run across line breaks.
        Pattern pattern = Pattern.compile(
                "\\\"" + Pattern.quote(key) + "\\\"\\s*:\\s*(?:\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"|(null)|(-?\\d+(?:\\.\\d+)?))",
                Pattern.DOTALL);
        Matcher matcher = pattern.matcher(json);
        // Group 2 is set only for a literal null, which is reported the same as a missing key.
        if (!matcher.find() || matcher.group(2) != null) {
            return "";
        }
        return matcher.group(1) != null ? jsonUnescape(matcher.group(1)) : matcher.group(3);
    }

    /**
     * Decodes JSON backslash escapes; text with no backslash comes back unchanged.
     */
    private static String jsonUnescape(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash as the last character fails this check and is kept as a plain backslash.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                switch (next) {
                    case '"' -> result.append('"');
                    case '\\' -> result.append('\\');
                    case '/' -> result.append('/');
                    case 'b' -> result.append('\b');
                    case 'f' -> result.append('\f');
                    case 'n' -> result.append('\n');
                    case 'r' -> result.append('\r');
                    case 't' -> result.append('\t');
                    case 'u' -> {
                        if (i + 4 < value.length()) {
                            String hex = value.substring(i + 1, i + 5);
                            try {
                                result.append((char) Integer.parseInt(hex, 16));
                                i += 4;
                            } catch (NumberFormatException ignored) {
                                result.append('\\').append('u');
                            }
                        } else {
                            result.append('\\').append('u');
                        }
                    }
                    // An unknown escape drops the backslash, so \q becomes q.
                    default -> result.append(next);
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Turns an article's HTML into readable text for a JTextArea; line structure comes from
     * breaks, paragraphs, headings and list items.
     */
    private static String htmlToPlainText(String html) {
        // Script and style blocks go with their content first; then breaks, block ends and list
        // items become newlines or bullets before every other tag is stripped, so
        // <li>One</li><li>Two</li> ends as two bullet lines.
        String text = html
                .replaceAll("(?is)<script.*?</script>", "")
                .replaceAll("(?is)<style.*?</style>", "")
                .replaceAll("(?is)<br\\s*/?>", "\n")
                .replaceAll("(?is)</p>", "\n\n")
                .replaceAll("(?is)</h[1-6]>", "\n\n")
                .replaceAll("(?is)<li>", "\n\u2022 ")
                .replaceAll("(?is)</li>", "")
                .replaceAll("(?is)<[^>]+>", "");
        // Entities are decoded only after tags are stripped, so an escaped &lt; in the text is not
        // taken for a tag.
        text = htmlDecode(text);
        // Spaces and tabs collapse to one space, indentation after a newline is removed, and three
        // or more newlines shrink to one blank line before trimming.
        text = text.replaceAll("[ \\t]+", " ")
                .replaceAll("\n[ \\t]+", "\n")
                .replaceAll("\n{3,}", "\n\n")
                .trim();
        return text;
    }

    /**
     * &amp; is replaced first, so text such as &amp;lt; turns into a literal < after the later
     * replacement; only these seven entities are handled.
     */
    private static String htmlDecode(String value) {
        return value.replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&nbsp;", " ");
    }

    /**
     * Opens a new window per article, shows its URL while loading, then replaces the text with the
     * fetched body or an error message.
     */
    private static void showBedrockChangelog(BedrockChangelog changelog) {
        JFrame frame = new JFrame(changelog.title);
        frame.setSize(1000, 720);
        frame.setLayout(new BorderLayout(8, 8));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        ImageIcon icon = loadAppIcon();
        if (icon != null) {
            frame.setIconImage(icon.getImage());
        }

        JTextArea area = new JTextArea("Fetching official Bedrock changelog...\n\n"
                + changelog.url);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(new Font("Segoe UI", Font.PLAIN, 14));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton openButton = new JButton("Open Official Page");
        JButton closeButton = new JButton("Close");
        // The official page button works even while the body is still loading or after the fetch
        // failed.
        openButton.addActionListener(e -> openUrl(changelog.url));
        closeButton.addActionListener(e -> frame.dispose());
        buttons.add(openButton);
        buttons.add(closeButton);

        frame.add(new JScrollPane(area), BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return fetchBedrockArticleBody(changelog);
            }

            @Override
            protected void done() {
                try {
                    // Moving the caret to 0 scrolls the area back to the start of the newly set
                    // text.
                    area.setText(get());
                    area.setCaretPosition(0);
                } catch (Exception e) {
                    area.setText("Unable to fetch the changelog.\n\n" + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Opens a URL or file URI in the system handler; where the desktop API is unsupported nothing
     * happens, and a malformed URL or launch failure shows an error dialog.
     */
    private static void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Unable to open URL:\n" + e.getMessage(),
                    "Browser", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens a detail window for one manifest entry, fetches its version JSON on a worker, and
     * replaces the loading text with the parsed summary.
     */
    private static void showVersionWindow(VersionInfo version) {
        JFrame frame = new JFrame("Minecraft Version Details - " + version.id);
        frame.setSize(950, 720);
        frame.setLayout(new BorderLayout(8, 8));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		ImageIcon appIcon = loadAppIcon();
		if (appIcon != null) frame.setIconImage(appIcon.getImage());

        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Both edition labels are fixed decoration shown for every version.
        JLabel javaLabel = new JLabel("Java Edition",
                loadIcon(ASSET_ROOT + "java.png"), JLabel.LEFT);
        JLabel bedrockLabel = new JLabel("Bedrock Edition",
                loadIcon(ASSET_ROOT + "bedrock.png"), JLabel.LEFT);
        header.add(javaLabel);
        header.add(bedrockLabel);

        JTextArea detailsArea = new JTextArea();
        detailsArea.setEditable(false);
        detailsArea.setLineWrap(true);
        detailsArea.setWrapStyleWord(true);
        detailsArea.setFont(new Font("Consolas", Font.PLAIN, 14));
        detailsArea.setText("Loading version JSON for "
                + version.id + "...\n\nSource:\n" + version.versionJsonUrl);

        frame.add(header, BorderLayout.NORTH);
        frame.add(new JScrollPane(detailsArea), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton changelogButton = new JButton("Official Changelog");
        JButton copyButton = new JButton("Copy Version JSON URL");
        JButton closeButton = new JButton("Close");

        changelogButton.addActionListener(event ->
                openOfficialChangelogLookup(version.id));

        // Copies the manifest URL of this version's JSON, not the fetched content, then confirms
        // in a dialog.
        copyButton.addActionListener(event -> {
            Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .setContents(new StringSelection(version.versionJsonUrl), null);

            JOptionPane.showMessageDialog(
                    frame,
                    "Version JSON URL copied.",
                    "Copied",
                    JOptionPane.INFORMATION_MESSAGE
            );
        });

        closeButton.addActionListener(event -> frame.dispose());

        buttons.add(changelogButton);
        buttons.add(copyButton);
        buttons.add(closeButton);
        frame.add(buttons, BorderLayout.SOUTH);

        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                // Each window downloads the JSON again; the cache does not short-circuit this
                // request.
                return httpGet(version.versionJsonUrl);
            }

            @Override
            protected void done() {
                try {
                    String json = get();
                    // The parsed entry is stored and immediately read back from the cache to build
                    // the text.
                    VERSION_CACHE.put(version.id, parseVersionJson(version, json));
                    detailsArea.setText(buildDetailsText(VERSION_CACHE.get(version.id)));
                    detailsArea.setCaretPosition(0);
                } catch (Exception e) {
                    detailsArea.setText("Unable to fetch version JSON.\n\n" + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Returns a new VersionInfo copying the six manifest fields from base and adding fields read
     * from the version JSON; base itself is left unchanged.
     */
    private static VersionInfo parseVersionJson(
            VersionInfo base,
            String json
    ) {
        VersionInfo full = new VersionInfo();

        full.id = base.id;
        full.type = base.type;
        full.versionJsonUrl = base.versionJsonUrl;
        full.time = base.time;
        full.releaseTime = base.releaseTime;
        full.sha1 = base.sha1;

        // The raw asset index body is kept, and its id and url come from it; each is null when the
        // object is missing.
        full.assetIndexObject = extractObject(json, "assetIndex");
        full.assetIndexId =
                full.assetIndexObject == null
                        ? null
                        : extractString(full.assetIndexObject, "id");
        full.assetIndexUrl =
                full.assetIndexObject == null
                        ? null
                        : extractString(full.assetIndexObject, "url");

        // extractObject stops inside "client", so client and server are read from the text that
        // starts at the downloads key.
        int downloadsStart = json.indexOf("\"downloads\"");
        // Without a downloads key both JAR URLs stay null and show as "Not available".
        String downloads = downloadsStart < 0 ? null : json.substring(downloadsStart);

        if (downloads != null) {
            String clientDownload = extractObject(downloads, "client");
            String serverDownload = extractObject(downloads, "server");

            full.clientUrl =
                    clientDownload == null
                            ? null
                            : extractString(clientDownload, "url");

            full.serverUrl =
                    serverDownload == null
                            ? null
                            : extractString(serverDownload, "url");
        }

        // majorVersion is a JSON number, which extractString returns as its digits, for example
        // 17.
        String javaVersion = extractObject(json, "javaVersion");

        full.javaVersion =
                javaVersion == null
                        ? null
                        : extractString(javaVersion, "majorVersion");

        return full;
    }

    /**
     * Renders a version as labelled lines; any missing field prints "Not available" and an
     * unparseable date is shown as the raw text.
     */
    private static String buildDetailsText(VersionInfo version) {
        StringBuilder builder = new StringBuilder();

        builder.append("Version: ")
                .append(value(version.id))
                .append("\n");

        builder.append("Type: ")
                .append(value(version.type))
                .append("\n");

        builder.append("Release Date: ")
                .append(formatDate(version.releaseTime))
                .append("\n");

        builder.append("Manifest Time: ")
                .append(formatDate(version.time))
                .append("\n");

        builder.append("SHA-1: ")
                .append(value(version.sha1))
                .append("\n\n");

        // Java Edition
        builder.append("Java Version:\n")
                .append(value(version.javaVersion))
                .append("\n\n");

        builder.append("Client JAR URL:\n")
                .append(value(version.clientUrl))
                .append("\n\n");

        builder.append("Server JAR URL:\n")
                .append(value(version.serverUrl))
                .append("\n\n");

        builder.append("Asset Index ID:\n")
                .append(value(version.assetIndexId))
                .append("\n\n");

        builder.append("Asset Index URL:\n")
                .append(value(version.assetIndexUrl))
                .append("\n\n");

        // Bedrock Edition
        builder.append("Bedrock Version Mapping:\n")
                .append("Not available from Mojang's Java manifest. ")
                .append("Use Official Changelog Lookup for the ")
                .append("official Bedrock release information.")
                .append("\n\n");

        // Changelog
        builder.append("Official Changelog:\n")
                .append("Use the button below to search the official ")
                .append("Minecraft changelog for ")
                .append(value(version.id))
                .append(".");

        return builder.toString();
    }

    /**
     * Formats an ISO-8601 timestamp with offset; XXX prints a zero offset as Z and others like
     * +02:00, null or empty gives "Unknown", and a parse failure returns the input.
     */
    private static String formatDate(String value) {
        if (value == null || value.isEmpty()) {
            return "Unknown";
        }

        try {
            return OffsetDateTime.parse(value)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX"));
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Empty strings and null are treated alike, both shown as "Not available".
     */
    private static String value(String value) {
        return value == null || value.isEmpty()
                ? "Not available"
                : value;
    }

    /**
     * Returns null when the resource cannot be loaded, which the summary panel checks before
     * drawing.
     */
    private static Image getImage(String path) {
        ImageIcon icon = loadIcon(path);

        return icon == null ? null : icon.getImage();
    }

    private static void openOfficialChangelogLookup(String versionId) {
        openUrl("https://feedback.minecraft.net/hc/en-us/sections/" + BEDROCK_SECTION_ID + "-Release-Changelogs");
    }

    /**
     * The first six fields come from a manifest entry; the rest are filled only on the copy built
     * by parseVersionJson and stay null on manifest entries.
     */
    private static class VersionInfo {
        String id;
        String type;
        String versionJsonUrl;
        String time;
        String releaseTime;
        String sha1;
        String clientUrl;
        String serverUrl;
        String javaVersion;
        String assetIndexId;
        String assetIndexUrl;
        String assetIndexObject;

        @Override
        public String toString() {
            // Gives text such as "id (release)"; the list renderer replaces this text with its own
            // bracketed form.
            return id + " (" + type + ")";
        }
    }

    /**
     * Shows id and type with the release icon for the release type in any case, and the snapshot
     * icon for every other type, matching the type filter's split.
     */
    private static class VersionRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean selected,
                boolean hasFocus
        ) {
            JLabel label = (JLabel) super.getListCellRendererComponent(
                    list,
                    value,
                    index,
                    selected,
                    hasFocus
            );

            if (value instanceof VersionInfo version) {
                label.setText(version.id + "  [" + version.type + "]");

                if ("release".equalsIgnoreCase(version.type)) {
                    label.setIcon(loadIcon(ASSET_ROOT + "release.png"));
                } else {
                    label.setIcon(loadIcon(ASSET_ROOT + "snapshot.png"));
                }
            }

            return label;
        }
    }

    /**
     * Built only by fetchBedrockChangelogs; date holds the already formatted text, which is both
     * displayed and searched.
     */
    private static class BedrockChangelog {
        String id;
        String title;
        String url;
        String date;

        @Override
        public String toString() {
            // The title alone, for any default rendering outside the custom cell renderer.
            return title;
        }
    }
}
