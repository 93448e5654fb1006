package com.zensara.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zensara.DataFixture;
import com.zensara.StandIn;
import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.database.Database;
import com.zensara.model.user.UserModel;
import com.zensara.pref.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	private SessionController session;
	private final List<Integer> notices = new ArrayList<Integer>();
	private String email;

	@Before
	public void setUp() throws Exception
	{
		DataFixture.resetSingletons();
		StandIn.use();
		session = SessionController.instance();
		session.setContext(RuntimeEnvironment.getApplication());
		session.addObserver((o, data) -> notices.add(((SessionNotify) data).m_id));
		session.checkDb();
		expect(SessionController.NOTIFY_INIT_DATABASE_FINISHED);
		email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
	}

	private void expect(int notice) throws InterruptedException
	{
		DataFixture.waitFor(() -> notices.contains(notice));
		assertTrue("notice " + notice + " in " + notices, notices.contains(notice));
		notices.clear();
	}

	private void register() throws InterruptedException
	{
		session.regUser(email, "ann", "secret1", "", "");
		expect(SessionController.NOTIFY_REG_SUCCEED);
	}

	@Test
	public void registersAndLogsInByPassword() throws Exception
	{
		register();
		session.regUser(email, "ann", "secret1", "", "");
		expect(SessionController.NOTIFY_REG_FAILED);
		assertEquals(SessionController.ERROR_REG_EMAIL, session.error());

		session.login(email, "wrong-password", "", true);
		expect(SessionController.NOTIFY_LOGIN_FAILED);
		assertEquals(SessionController.ERROR_USER_PASSWORD, session.error());

		session.login(email, "secret1", "", true);
		expect(SessionController.NOTIFY_LOGIN_SUCCEED);
		assertTrue(session.isLoginOnline());
		assertTrue(Database.instance().isOpen());
		assertEquals(email, UserModel.instance().email());
		assertEquals("secret1", Pref.instance().userPassword(Pref.instance().userId()));
	}
}
