package com.quavidor.spring;

import static org.junit.Assert.*;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and sign-in: the launcher leads a new user through Login to the friends timeline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		AppDriver.reset();
	}

	@Test
	public void newUserSignsInAndSeesFriendsTimeline() throws Exception {
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		assertEquals(1, WeiboConfig.getAccoutPersist().getAllUser(spring).size());
		AppDriver.client("alice", "secret").updateStatus("my first status");

		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		final ListView list = (ListView) home.findViewById(R.id.home_listview);
		AppDriver.waitFor("timeline", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		assertEquals("my first status", ((WeiboInfo) list.getAdapter().getItem(1)).mContent);
	}
}
