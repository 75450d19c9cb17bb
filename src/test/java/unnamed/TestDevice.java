/*
 * Installs, once per JVM, a MicroEmulator device with no visible display so lcdui classes run
 * under JUnit. init builds an EmulatorContext handing out a display component without UI, the J2SE
 * input method, display and font manager, and resources from the test classpath, then creates the
 * device and registers it with DeviceFactory.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up a headless MicroEmulator device, so that javax.microedition.lcdui Font,
 * Image and Graphics work in unit tests. Call TestDevice.init() before touching them.
 */
public final class TestDevice {
	private static boolean ready;

	private TestDevice() {
	}

	public static synchronized void init() {
		// synchronized keeps two threads from both building the device.
		if (ready) {
			return;
		}
		// AWT reads this only when it first starts, so it must come before any J2SE part is made.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			// Relative names resolve against the package unnamed, names with a leading slash from
			// the classpath root.
			public InputStream getResourceAsStream(String name) {
				return TestDevice.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		try {
			DeviceImpl device = DeviceImpl.create(context, TestDevice.class.getClassLoader(),
					DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
			DeviceFactory.setDevice(device);
		} catch (Exception e) {
			// ready stays false, so a later call tries again.
			throw new RuntimeException("no MicroEmulator device: " + e);
		}
		ready = true;
	}
}
