/*
 * Tests the registry calls of WinTools: loading a native library from a path, opening keys under
 * two predefined roots, reading string values, closing keys, and failing with IOException on a
 * file that is not a library, a missing key or a missing value.
 */
package welroren.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs against the stand-in library of stubs/winreg (path in "winreg.library", registry file in
 * WINREG_FILE, both set by surefire). WinTools loads once per class, so the failing load runs first.
 */
@TestMethodOrder(OrderAnnotation.class)
class WinToolsTest {

	/**
	 * Windows' predefined handle values for HKEY_CURRENT_USER and HKEY_LOCAL_MACHINE, and the
	 * KEY_READ access mask.
	 */
	private static final long HKEY_CURRENT_USER = 0x80000001L;
	private static final long HKEY_LOCAL_MACHINE = 0x80000002L;
	private static final long KEY_READ = 0x20019L;
	private static final String KEY = "Software\\Welroren\\Signer";

	@Test
	@Order(1)
	void failsOnAPathThatIsNoLibrary() {
		// WINREG_FILE names the registry data file, which is not a library, so loading it must
		// fail.
		IOException e = assertThrows(IOException.class, () -> new WinTools(System.getenv("WINREG_FILE")));
		assertTrue(e.getMessage().startsWith("Cannot load DLL"), e.getMessage());
	}

	@Test
	@Order(2)
	void readsValuesUnderTwoKeys() throws IOException {
		WinTools tools = new WinTools(System.getProperty("winreg.library"));
		long machine = tools.regOpenKeyEx(HKEY_LOCAL_MACHINE, KEY, KEY_READ);
		long user = tools.regOpenKeyEx(HKEY_CURRENT_USER, KEY, KEY_READ);
		assertEquals("C:\\Program Files\\Welroren\\Signer", tools.regQueryValueEx(machine, "InstallDir"));
		assertEquals("3.1.4", tools.regQueryValueEx(machine, "Version"));
		assertEquals("de", tools.regQueryValueEx(user, "Language"));
		tools.regCloseKey(machine);
		tools.regCloseKey(user);
	}

	@Test
	@Order(3)
	void missingKeyAndValueRaiseIOException() throws IOException {
		WinTools tools = new WinTools(System.getProperty("winreg.library"));
		assertThrows(IOException.class, () -> tools.regOpenKeyEx(HKEY_LOCAL_MACHINE, "Software\\Missing", KEY_READ));
		long user = tools.regOpenKeyEx(HKEY_CURRENT_USER, KEY, KEY_READ);
		// Version is read under the HKEY_LOCAL_MACHINE key in the test above, but under the user
		// key it must be missing.
		assertThrows(IOException.class, () -> tools.regQueryValueEx(user, "Version"));
		tools.regCloseKey(user);
	}
}
