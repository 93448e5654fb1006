/*
 * Checks the preference store directly: keys written under one name and read under another, how
 * cache, image and temporary paths are built, the server lists derived from one domain, per-user
 * keys, and the notices sent to observers. Pref is reset before each test, so values never carry
 * over between tests.
 */
package com.zensara.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.zensara.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefTest
{
	@Before
	public void setUp() throws Exception
	{
		Singletons.reset(Pref.class);
	}

	/**
	 * Values that one caller writes and another reads under another name meet.
	 */
	@Test
	public void pairsWrittenAndReadUnderTheirNamesMeet()
	{
		Pref pref = Pref.instance();
		pref.setUserId(42);
		pref.setUserPassword("secret");
		// The password is stored for user 42 and can be read back by that id.
		assertEquals("secret", pref.userPassword(42));
		// UserModel clears it under "password_<id>"
		pref.setString("password_42", "");
		// Writing "password_42" clears the same value, which shows that key name is used.
		assertEquals("", pref.userPassword(42));

		// SyncUserInfo stores the expiry, StudyController reads it
		pref.setInt("explimit_free_date", 1700000000);
		// The expiry is written as an int and read back as a long.
		assertEquals(1700000000L, pref.getExpiredTs());

		assertEquals(pref.getCommonPackCacheDir() + "/pack_3.zip", pref.getCommonPackCachePath("pack_3.zip"));
		assertEquals(pref.cachePath() + "/books/voices/a.dat", pref.getCommonStaticCachePath("books/voices/a.dat"));
		// A path given with or without a leading slash gives the same file under the cache path.
		assertEquals(pref.cachePath() + "/books/voices/a.dat", pref.getCommonStaticCachePath("/books/voices/a.dat"));
		assertEquals(pref.appImgDirForWrite(), pref.appImgDirForRead());
		assertTrue(pref.appImgDirForWrite().endsWith("/") && pref.headerIconDir().endsWith("/"));
		assertTrue(new File(pref.tempDir()).isDirectory());

		pref.setString("server_domain", "http://localhost:1234/");
		// From one domain with a trailing slash, the static and voice domains drop the slash,
		// while the image list keeps it.
		assertEquals("http://localhost:1234", pref.staticDomain());
		assertEquals("http://localhost:1234/", pref.imageServerList().get(0));
		assertEquals("http://localhost:1234", pref.voiceServerList().get(0));
	}

	@Test
	public void userKeysBelongToTheirUserAndAreRemovedWithIt()
	{
		Pref pref = Pref.instance();
		pref.setUserId(7);
		pref.setUserEmail("Ann@Example.org");
		pref.setUserPassword("pw7");
		pref.setIntOfCurUser("study_option", 3);
		pref.setUserId(8);
		// Keys set with setIntOfCurUser belong to user 7, so user 8 reads the default.
		assertEquals(0, pref.getIntOfCurUser("study_option", 0));
		// An email lookup with different letter case still finds user 7.
		assertEquals(7, pref.userIdFromEmail("ann@example.org"));

		// Removing the user clears the per-user ints, the password and the email lookup.
		pref.removeUserData(7);
		pref.setUserId(7);
		assertEquals(0, pref.getIntOfCurUser("study_option", 0));
		assertEquals("", pref.userPassword(7));
		assertEquals(0, pref.userIdFromEmail("ann@example.org"));
	}

	@Test
	public void observersHearOfUserHeaderAndBooleanChanges()
	{
		final List<Object> heard = new ArrayList<Object>();
		Pref pref = Pref.instance();
		pref.addObserver((o, data) -> heard.add(data));
		pref.setUserId(5);
		pref.notifyHeaderImageChanged();
		pref.setBooleanOfCurUser("pref_study_qaexampic_show_text", true);

		// Notices come in call order. Changing the user gives type 1, a header change gives type
		// 5, and a boolean change gives a Bundle keyed by the preference name.
		assertEquals(1, ((PrefChangedNotify) heard.get(0)).m_type);
		assertEquals(5, ((PrefChangedNotify) heard.get(1)).m_type);
		assertTrue(((Bundle) heard.get(2)).getBoolean("pref_study_qaexampic_show_text"));
		assertTrue(pref.getBooleanOfCurUser("pref_study_qaexampic_show_text", false));
	}
}
