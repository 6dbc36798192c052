/*
 * Stand-in for the vendor's licence service, which is not part of this project and cannot be had
 * here. It keeps the licence check in force: every verification is refused, so the program stays
 * unregistered, and no licence file is ever imported.
 */
public class LicenseChecker {

	/** Always refuses, whatever the check (0 at start, 1 from the registration dialog). */
	public boolean verify(int check) {
		return false;
	}

	/** Imports nothing: the stand-in holds no licence to accept. */
	public static void importLicense(String path) {
	}
}
