/*
 * Sets up a headless MicroEmulator device the first time it is called, so MIDP image and graphics
 * calls work under plain JUnit, then opens and loads the test resource pack on every call.
 */
package com.velreren.engine.core.base;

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

/** Test helper: a headless MicroEmulator device, so MIDP images work in plain JUnit, and the pack loaded. */
final class Phone {

	/**
	 * Static for the whole JVM, so the device is created only once however many test classes call
	 * pack.
	 */
	private static boolean ready;

	/** Sets up the device once and (re)loads the test pack. */
	static ResourceManager pack() throws Exception {
		if (!ready) {
			// Supplies a display component with no window plus J2SE input, display and fonts, and
			// serves resources from the test classpath.
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent component = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay display = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return component;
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
					return Phone.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			// Once set, DeviceFactory hands this device to the MIDP classes.
			DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			ready = true;
		}
		// Opened and loaded on each call, even when the device already exists.
		ResourceManager pack = ResourceManager.open("testRecordStore1");
		pack.load();
		return pack;
	}
}
