package net.bravavia.draw;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.fonts.inter.FlatInterFont;
import com.formdev.flatlaf.fonts.roboto_mono.FlatRobotoMonoFont;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.formdev.flatlaf.util.SystemInfo;

import java.awt.Color;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.bravavia.draw.util.Messages;

/**
* Main class of Gesticulate.
* <p>
* Starts the application.
* Also sets system properties depending on users OS (and its dark mode/light mode preferences).
* Also reads user preferences via ConfigSetup.
*/
public class Gesticulate {

	private static final boolean MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
	private static final boolean PC_WIN = System.getProperty("os.name").toLowerCase().startsWith("windows");


	public static void main( String[] args ) {

		List<File> files = new ArrayList<>();

		if (args.length > 0) {
			for (String arg : args) {
				files.add(new File(arg));
			}
		}

		// load user preferences
		ConfigSetup config = new ConfigSetup();

		// set UI locale on Messages class
		Set<String> supported = Set.of("de", "es", "fr", "pl", "pt");
		Locale current = Locale.getDefault();
		// Only the language is compared, so "de_AT" is accepted and kept with its country. Any
		// unsupported language falls back to Locale.UK.
		Messages.setLocale(supported.contains(current.getLanguage()) ? current : Locale.UK);

		// macOS adjustments (FlatLaf)
		if (MAC_OS_X) {
			// These Apple properties are read when AWT starts. Setting them after the first window
			// or toolkit call has no effect.
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.application.appearance", "system");
		}

		// check user preference for dark/light mode
		boolean isDarkMode = Boolean.parseBoolean(config.getUserPreferences().getProperty("darkTheme"));

		// The look and feel must be installed before the first Swing component exists, so this
		// runs before the frame is built on the event thread. Components created earlier would
		// keep the old UI defaults.
		initLookAndFeel(isDarkMode);

		SwingUtilities.invokeLater(() -> {
			var newFrame = new MainFrame();
			// Content extends under a transparent title bar, so the title is cleared here. A plain
			// title is set only off macOS, below.
			if (MAC_OS_X && SystemInfo.isMacFullWindowContentSupported) {
				newFrame.getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
				newFrame.getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
				newFrame.getRootPane().putClientProperty("apple.awt.windowTitleVisible", false);
				newFrame.getRootPane().putClientProperty("apple.awt.fullscreenable", true);
				newFrame.getRootPane().putClientProperty("FlatLaf.macOS.windowButtonsSpacing", "large");
				newFrame.setTitle(null);
			}
			newFrame.initializeFrame(config);
			newFrame.initializeDocument();
			if (!MAC_OS_X) newFrame.setTitle("Gesticulate");
			newFrame.pack();
			newFrame.setVisible(true);
			// Files are loaded only after the frame is packed and visible. Each command-line
			// argument becomes a File without any existence check.
			if (!files.isEmpty()) {
				newFrame.loadCanvas(files);
			}
		});

	}

	// start look and feel (installing fonts, themes and UIManager tweaks)
	private static void initLookAndFeel(boolean isDarkMode) {
		// install fonts to use
		installFonts();
		// install theme tweaks
		installTheme(isDarkMode);
		// set style defaults
		setDefaultProperties();
	}

	/**
	 * Installs the FlatLaf theme matching the OS and whether dark mode will be used.
	 * Sets as well the accent color on macOS and installs additional properties, for instance for buttons.
	 */
	public static void installTheme(boolean isDarkMode) {
		// macOS use same accent for both themes
		if (MAC_OS_X) {
			// Both macOS themes get the same accent color. The getter returns null for every other
			// name, so FlatLaf falls back to its own value for those.
			FlatLaf.setSystemColorGetter(name -> name.equals("accentColor") ? Gesticulate.fromRGBCode("#3e72d4") : null);
		}

		// dark mode
		if (MAC_OS_X && isDarkMode) {
			// Extra defaults are registered before setup(), so they are already in place when the
			// theme loads. Only one branch runs, so only that mode's adjustment map is registered.
			installMacDark();
			FlatMacDarkLaf.setup();
		} else if (MAC_OS_X && !isDarkMode) { // normal/light mode
			installMacLight();
			FlatMacLightLaf.setup();
		} else if (!MAC_OS_X && isDarkMode) { // dark mode
			installWinDark();
			FlatDarkLaf.setup();
		} else if (!MAC_OS_X && !isDarkMode) { // normal/light mode
			installWinLight();
			FlatLightLaf.setup();
		}
	}

	/**
	 * Installs macOS specific dark mode changes of FlatLaf.
	 */
	private static void installMacDark() {
		Map<String, String> darkModeAdjustments = new HashMap<>();
		darkModeAdjustments.put("Button.background", "#3a3a3a");
		darkModeAdjustments.put("ToggleButton.background", "#3a3a3a");
		darkModeAdjustments.put("ToggleButton.selectedBackground", "#535353");
		darkModeAdjustments.put("ComboBox.background", "#333333");
		darkModeAdjustments.put("ComboBox.popupBackground", "#333333");
		darkModeAdjustments.put("PopupMenu.borderColor", "#333333");
		darkModeAdjustments.put("Component.borderColor", "#333333");
		FlatLaf.setGlobalExtraDefaults(darkModeAdjustments);
	}

	private static void installMacLight() {
		// set colors
		Map<String, String> lightModeAdjustments = new HashMap<>();
		lightModeAdjustments.put("ToggleButton.selectedBackground", "#e4e4e4");
		lightModeAdjustments.put("ComboBox.background", "#ffffff");
		lightModeAdjustments.put("ComboBox.popupBackground", "#ffffff");
		lightModeAdjustments.put("PopupMenu.borderColor", "#ffffff");
		lightModeAdjustments.put("PopupMenu.background", "#ffffff");
		FlatLaf.setGlobalExtraDefaults(lightModeAdjustments);
	}

	/**
	 * Installs FlatLaf dark mode adjustments for non-macOS systems.
	 * Adjusts colors, check box and radio button icons.
	 */
	private static void installWinDark() {
		// set colors
		Map<String, String> darkModeAdjustments = new HashMap<>();
		darkModeAdjustments.put("@background", "#1e1e1e");
		darkModeAdjustments.put("@foreground", "#e0e0e0");
		darkModeAdjustments.put("@accentColor", "#107aff");
		darkModeAdjustments.put("@accentFocusColor", "#176896");
		darkModeAdjustments.put("CheckBox.icon.style", "filled");
		darkModeAdjustments.put("CheckBox.icon[filled].selectedBorderColor", "tint(@background,19%)");
		darkModeAdjustments.put("CheckBox.icon[filled].selectedBackground", "lighten(@background,5%)");
		darkModeAdjustments.put("CheckBox.icon[filled].checkmarkColor", "@foreground");
		darkModeAdjustments.put("RadioButton.icon.style", "filled");
		darkModeAdjustments.put("RadioButton.icon[filled].centerDiameter", "6");
		FlatLaf.setGlobalExtraDefaults(darkModeAdjustments);
	}

	private static void installWinLight() {
		// set colors
		Map<String, String> lightModeAdjustments = new HashMap<>();
		lightModeAdjustments.put("@background", "#f6f6f6");
		lightModeAdjustments.put("@foreground", "over(#000000d8,@background)");
		lightModeAdjustments.put("@accentColor", "#007aff");
		lightModeAdjustments.put("@accentFocusColor", "#0067f47f");
		lightModeAdjustments.put("CheckBox.icon.style", "filled");
		lightModeAdjustments.put("CheckBox.icon[filled].selectedBorderColor", "tint(@accentBase2Color,20%)");
		lightModeAdjustments.put("CheckBox.icon[filled].selectedBackground", "lighten(@background,5%)");
		lightModeAdjustments.put("CheckBox.icon[filled].checkmarkColor", "@foreground");
		lightModeAdjustments.put("RadioButton.icon.style", "filled");
		lightModeAdjustments.put("RadioButton.icon[filled].centerDiameter", "6");
		FlatLaf.setGlobalExtraDefaults(lightModeAdjustments);
	}

	private static void installFonts() {
		// register fonts to use
		FlatInterFont.install();
		FlatRobotoMonoFont.install();
		// set used fonts
		FlatLaf.setPreferredFontFamily(FlatInterFont.FAMILY);
		FlatLaf.setPreferredLightFontFamily(FlatInterFont.FAMILY_LIGHT);
		FlatLaf.setPreferredSemiboldFontFamily(FlatInterFont.FAMILY_SEMIBOLD);
		FlatLaf.setPreferredMonospacedFontFamily(FlatRobotoMonoFont.FAMILY);
	}

	private static void setDefaultProperties() {
		// Runs after the theme is installed. Values put into UIManager here override the theme's
		// own defaults, so moving this call earlier would lose them.
		if (MAC_OS_X) {
			UIManager.put("Button.arc", 8);
			UIManager.put("Component.arc", 12);
			UIManager.put("CheckBox.arc", 6);
			UIManager.put("ProgressBar.arc", 6);
			UIManager.put("TabbedPane.tabArc", 12);
			UIManager.put("TabbedPane.tabSelectionArc", 6);
			UIManager.put("Popup.borderCornerRadius", 6);
			UIManager.put("PopupMenu.borderCornerRadius", 6);
			// adjust corner radius
			UIManager.put("ComboBox.borderCornerRadius", 6);
			UIManager.put("ToolTip.borderCornerRadius", 6);
		} else {
			UIManager.put("Button.arc", 3);
			UIManager.put("Component.arc", 3);
			UIManager.put("CheckBox.arc", 3);
			UIManager.put("ProgressBar.arc", 3);
			UIManager.put("TabbedPane.tabArc", 3);
			UIManager.put("TabbedPane.tabSelectionArc", 3);
			UIManager.put("PopupMenu.borderCornerRadius", 4);
			UIManager.put("ComboBox.borderCornerRadius", 4);
			UIManager.put("ToolTip.borderCornerRadius", 4);
			UIManager.put("Popup.borderCornerRadius", 4);
			UIManager.put("ComboBox.popupInsets", new Insets(1, 0, 1, 0));
			UIManager.put("ComboBox.selectionInsets", new Insets(0, 1, 0, 1));
			UIManager.put("ComboBox.selectionArc", 6);
			// adjust insets and corner radius of menu selection
			UIManager.put("@menuItemMargin", new Insets(3, 9 , 3, 9));
			UIManager.put("MenuBar.selectionBackground", "darken(@menuBackground,15%,derived)");
			UIManager.put("MenuBar.selectionForeground", "@foreground");
			UIManager.put("MenuBar.selectionInsets", new Insets(1, 0, 1, 0));
			UIManager.put("MenuBar.selectionEmbeddedInsets", new Insets(3, 0, 3, 0));
			UIManager.put("MenuItem.selectionInsets", new Insets(0, 3, 0, 3));
			UIManager.put("MenuItem.selectionArc", 8);
		}

		// The settings from here on apply on every platform, after the OS-specific arcs and insets
		// above.
		UIManager.put("ScrollBar.showButtons", true);
		// change width of ScrollBar (used for JScrollPane)
		UIManager.put("ScrollBar.width", 14);
		UIManager.put("ScrollBar.thumbArc", 3);

		// adjust menu item insets
		UIManager.put("MenuItem.margin", new Insets(4, 8, 4, 8));
		UIManager.put("CheckBoxMenuItem.margin", new Insets(4, 8, 4, 8));
		UIManager.put("RadioButtonMenuItem.margin", new Insets(4, 8, 4, 8));

		// enlarge selection of tab
		UIManager.put("TabbedPane.tabSelectionInsets", new Insets(0, 4, 0, 4));

		// Windows: menu bar embedded in title bar
		if (PC_WIN) {
			// On Windows the menu bar is embedded in the title bar. Window decorations are turned
			// off for the root pane.
			UIManager.put("JRootPane.useWindowDecorations", false);
			UIManager.put("JRootPane.menuBarEmbedded", true);
		}

		if (!MAC_OS_X) {
			UIManager.put("Component.arrowType", "triangle");
		}
	}

	/** Get color of RGB hex code. */
	private static Color fromRGBCode(String colorStr) {
		// Expects exactly "#rrggbb". A shorter string throws, characters after the seventh are
		// ignored, and alpha is always opaque. For example, "#3e72d4" gives (62, 114, 212, 255).
		return new Color(Integer.parseInt(colorStr.substring(1, 3), 16),
				Integer.parseInt(colorStr.substring(3, 5), 16),
				Integer.parseInt(colorStr.substring(5, 7), 16), 255);
	}

}
