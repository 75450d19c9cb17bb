package main;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test support for the net tests: a headless MicroEmulator device (fonts and images work, as the
 * screen classes need them when they load) and an emulator with the JAD properties the canvas
 * reads and record stores in memory.
 */
public final class NetFixture {

    private static boolean ready;

    public static synchronized void device() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return NetFixture.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, NetFixture.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return stores;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return "appId".equals(key) ? "net-test-000001" : null;
            }

            public InputStream getResourceAsStream(String name) {
                return NetFixture.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        stores.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        ready = true;
    }
}
