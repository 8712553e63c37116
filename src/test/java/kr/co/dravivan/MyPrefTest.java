/*
 * Checks that a null value leaves the stored one in place, that values land in the dravivan shared
 * preferences file, and that reset clears them.
 */
package kr.co.dravivan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyPrefTest extends AppTest {
	@Test
	public void nullIsIgnoredAndResetClears() {
		MyPref pref = MyPref.getInstance(app);
		pref.putString(MyPref.DEVICE_ID, "token");
		pref.putString(MyPref.DEVICE_ID, null);
		assertEquals("token", pref.getString(MyPref.DEVICE_ID, "none"));
		assertEquals("token", app.getSharedPreferences("dravivan", 0).getString(MyPref.DEVICE_ID, null));
		pref.reset();
		assertEquals("none", pref.getString(MyPref.DEVICE_ID, "none"));
	}
}
