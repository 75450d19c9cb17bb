package main;

import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.TestDevice;

/**
 * Test support for the net tests: the headless device of TestDevice plus an emulator with the
 * JAD property the canvas needs (appId) and record stores in memory. It is set again on each
 * call, since other tests install their own emulator.
 */
public final class NetFixture {

    private static final RecordStoreManager STORES = new MemoryRecordStoreManager();

    private static final MicroEmulator EMULATOR = new MicroEmulator() {
        public RecordStoreManager getRecordStoreManager() {
            return STORES;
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

    static {
        STORES.init(EMULATOR);
    }

    public static synchronized void device() {
        TestDevice.init();
        MIDletBridge.setMicroEmulator(EMULATOR);
    }
}
