/*
 * Drives the profile screens through Robolectric against the service AppDriver sets up: each test
 * resets it, registers or signs users in, opens the third tab or a UserInfo screen, acts as a user
 * would, and polls with AppDriver.waitFor until the app's background loads show. The helpers read
 * and set text views by id and tap list rows through the adapter's own row views. When the editor
 * finishes, the test hands its result code and intent to DataTab with receiveResult, which is what
 * DataTab sees when the editor returns.
 */
package com.quavidor.spring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import weibo4j.User;
import weibo4j.Weibo;

/** My profile (DataTab) and its editor (ModifyUserInfo); another user's profile (UserInfo). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * JUnit applies this AppDriver rule around each test method, including setUp.
	 */
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	@Before
	public void setUp() {
		// Every test starts from AppDriver's reset state and registers or signs in the users it
		// needs.
		AppDriver.reset();
	}

	/**
	 * Throws if the id is missing or is not a TextView, which fails the test at the lookup instead
	 * of at a later assertion.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Replaces the whole text at once rather than typing key by key, so the screen sees only the
	 * final value.
	 */
	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Taps a list row as the user does (the row view from the list's adapter, header and footer counted). */
	static void tap(ListView list, int position) {
		// getView(position, null, list) builds a new row view, so the tap works whether or not the
		// row is laid out on screen.
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	/**
	 * -1 separates "no adapter yet" from an empty one, so a wait such as count(list) == 3 stays
	 * false until the list is filled.
	 */
	static int count(ListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/** The third tab, once it shows the signed-in user. */
	static DataTab dataTab(Spring spring, String name) {
		// Index 2 is the third tab, and the profile loads in the background, so the name view is
		// empty at first.
		DataTab data = AppDriver.tab(spring, DataTab.class, 2);
		AppDriver.waitFor("my profile", () -> name.equals(text(data, R.id.data_user_name)));
		return data;
	}

	/** DataTab's edit button: the intent of the editor it starts for result 1001. */
	static Intent edit(DataTab data) {
		data.findViewById(R.id.modify_my_data).performClick();
		// The intent is only recorded, not run; the tests start ModifyUserInfo themselves with it,
		// so the editor reads the same extras DataTab put in.
		return shadowOf(data).getNextStartedActivityForResult().intent;
	}

	@Test
	public void modifiedProfileShowsOnDataTabWithNotice() {
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		DataTab data = dataTab(spring, "alice");
		Intent editor = edit(data);
		ModifyUserInfo modify = AppDriver.start(ModifyUserInfo.class, editor);
		// The editor opens filled with the current profile taken from what DataTab passed.
		assertEquals("alice", text(modify, R.id.modify_user_name));
		type(modify, R.id.modify_user_name, "alicia");
		type(modify, R.id.modify_user_location, "Paris");
		type(modify, R.id.modify_user_description, "hello");
		modify.findViewById(R.id.save_button).performClick();
		// Saving runs in the background; the editor finishes only once the service accepts the
		// change.
		AppDriver.waitFor("saved", modify::isFinishing);
		// Passes the editor's result code and intent back to DataTab, as a return from
		// startActivityForResult would, so DataTab can redraw and show the notice.
		shadowOf(data).receiveResult(editor, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());

		assertEquals("alicia", text(data, R.id.data_user_name));
		assertEquals("Paris", text(data, R.id.data_user_address));
		assertEquals("hello", text(data, R.id.user_description));
		assertEquals(data.getString(R.string.modify_userinfo_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void takenNameKeepsEditorOpenWhileNewAvatarIsSaved() throws Exception {
		// A second account makes its name taken, so the rename below is refused.
		AppDriver.register("bob", "pw");
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		DataTab data = dataTab(spring, "alice");
		// The avatar URL before the edit, to check later that the new picture was stored.
		String avatar = WeiboConfig.getWeiboData().mCurUser.getProfileImageURL().toString();
		ModifyUserInfo modify = AppDriver.start(ModifyUserInfo.class, edit(data));
		modify.findViewById(R.id.modify_user_profile).performClick();
		// The avatar button opens a content picker for result instead of a file dialog.
		Intent pick = shadowOf(modify).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Writes a real 8x8 PNG into the cache directory so the editor has a decodable file to
		// read from the returned Uri.
		File picture = new File(modify.getCacheDir(), "me.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(modify).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		type(modify, R.id.modify_user_name, "bob");
		modify.findViewById(R.id.save_button).performClick();
		// The refusal of the taken name comes back asynchronously, so the test waits for its toast
		// before checking the rest.
		AppDriver.waitFor("refused", () -> ShadowToast.showedToast(modify.getString(R.string.modify_userinfo_failed)));

		// The avatar is saved separately from the name: its success toast, the success_flag result
		// and the changed URL all hold even though the rename failed and the editor stays open.
		assertTrue(ShadowToast.showedToast(modify.getString(R.string.modify_profile_success)));
		assertFalse(modify.isFinishing());
		assertTrue(shadowOf(modify).getResultIntent().getBooleanExtra("success_flag", false));
		User me = WeiboConfig.getWeiboData().mCurUser;
		assertEquals("alice", me.getName());
		assertNotEquals(avatar, me.getProfileImageURL().toString());
	}

	@Test
	public void userProfileFollowsListsUnfollowsAtsAndWrites() throws Exception {
		Weibo bob = AppDriver.client("bob", "pw");
		AppDriver.register("alice", "secret");
		// This follow makes the other user a fan of the signed-in one, so the fans list below has
		// one user between its extra rows (count 3).
		bob.createFriendship("alice");
		bob.updateStatus("bob here");
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		DataTab data = dataTab(spring, "alice");
		data.findViewById(R.id.data_fenshi).performClick();
		FansUser fans = AppDriver.next(data);
		ListView fansList = (ListView) fans.findViewById(R.id.regards_listview);
		AppDriver.waitFor("my fans", () -> count(fansList) == 3);
		tap(fansList, 1);
		UserInfo user = AppDriver.next(fans);
		AppDriver.waitFor("bob's profile", () -> "bob".equals(text(user, R.id.data_user_name)));
		// Before the follow, the "followed" mark is hidden, because the signed-in user does not
		// follow this user yet.
		assertEquals(View.GONE, user.findViewById(R.id.focusedtext).getVisibility());

		user.findViewById(R.id.addfocus).performClick();
		// The follow request runs in the background, and the mark turns visible only after the
		// service has recorded it.
		AppDriver.waitFor("followed", () -> user.findViewById(R.id.focusedtext).getVisibility() == View.VISIBLE);
		assertTrue(bob.existsFriendship("alice", "bob"));
		assertEquals(View.VISIBLE, user.findViewById(R.id.focusedtext).getVisibility());
		user.findViewById(R.id.data_weibo).performClick();
		// The statuses button opens a HomeTab that lists this user's own statuses.
		HomeTab statuses = AppDriver.next(user);
		ListView statusList = (ListView) statuses.findViewById(R.id.home_listview);
		AppDriver.waitFor("bob's statuses", () -> count(statusList) > 2);
		assertEquals("bob here", ((WeiboInfo) statusList.getAdapter().getItem(1)).mContent);
		user.findViewById(R.id.data_regards).performClick();
		ListView following = (ListView) AppDriver.next(user).findViewById(R.id.regards_listview);
		AppDriver.waitFor("bob's following", () -> count(following) == 2);
		assertEquals("alice", ((User) following.getAdapter().getItem(0)).getName());
		user.findViewById(R.id.data_fenshi).performClick();
		ListView bobsFans = (ListView) AppDriver.next(user).findViewById(R.id.regards_listview);
		AppDriver.waitFor("bob's fans", () -> count(bobsFans) == 3);
		assertEquals("alice", ((User) bobsFans.getAdapter().getItem(1)).getName());

		// The same button unfollows once followed: the mark hides, the service drops the
		// friendship and the button shows its follow label again.
		user.findViewById(R.id.addfocus).performClick();
		AppDriver.waitFor("unfollowed", () -> user.findViewById(R.id.focusedtext).getVisibility() == View.GONE);
		assertFalse(bob.existsFriendship("alice", "bob"));
		assertEquals(user.getString(R.string.addfocus), text(user, R.id.addfocus));
		user.findViewById(R.id.addta_button).performClick();
		Intent at = shadowOf(user).getNextStartedActivity();
		assertEquals(WriteBlog.class.getName(), at.getComponent().getClassName());
		// The @ button starts WriteBlog with a message that addresses the user, made of two string
		// resources around "@bob ".
		assertEquals(user.getString(R.string.dui) + "@bob " + user.getString(R.string.say),
				at.getStringExtra("weibo_content"));
		user.findViewById(R.id.private_button).performClick();
		Intent message = shadowOf(user).getNextStartedActivity();
		assertEquals(WriteNewPrivateMsgActivity.class.getName(), message.getComponent().getClassName());
		assertEquals("bob", message.getStringExtra("UserName"));
	}

	/** A profile that could not load (no network): its follow button does nothing, and refresh loads it later. */
	@Test
	public void profileLoadedOfflineFollowsNobodyAndRefreshLoadsIt() throws Exception {
		long bob = AppDriver.register("bob", "pw");
		AppDriver.launchAndSignIn("alice", "secret");
		// The network flag is cleared before UserInfo starts, so its first load fails with the
		// network error toast and no profile is shown.
		WeiboConfig.setNetWorkState(false);
		UserInfo user = AppDriver.start(UserInfo.class, new Intent().putExtra("userId", bob));
		AppDriver.waitFor("error", () -> user.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		WeiboConfig.setNetWorkState(true);
		// Follow is tapped while no profile has loaded; the last assertion checks it created no
		// friendship even with the network back.
		user.findViewById(R.id.addfocus).performClick();
		user.findViewById(R.id.refresh_button).performClick();
		AppDriver.waitFor("bob's profile", () -> "bob".equals(text(user, R.id.data_user_name)));
		assertFalse(AppDriver.client("alice", "secret").existsFriendship("alice", "bob"));
	}

	@Test
	public void refreshReloadsMyProfileFromTheService() throws Exception {
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		DataTab data = dataTab(spring, "alice");
		String fans = data.getString(R.string.fenshi);
		// The fans counter shows the count in brackets after the label, [0] for a new account.
		assertEquals(fans + "[0]", text(data, R.id.data_fenshi_str));
		AppDriver.client("bob", "pw").createFriendship("alice");
		data.findViewById(R.id.datatab_refresh_btn).performClick();
		// Refresh fetches the profile again, so the new follower changes [0] to [1].
		AppDriver.waitFor("reload", () -> (fans + "[1]").equals(text(data, R.id.data_fenshi_str)));
	}

	@Test
	public void userOpenedByMentionedNameOrUnknownName() throws Exception {
		AppDriver.register("\u5c0f\u660e", "pw");
		AppDriver.launchAndSignIn("alice", "secret");
		// The name is passed with a leading @, as it appears in a mention, and the screen still
		// finds the registered user.
		UserInfo user = AppDriver.start(UserInfo.class, new Intent().putExtra("userName", "@\u5c0f\u660e"));
		AppDriver.waitFor("profile", () -> "\u5c0f\u660e".equals(text(user, R.id.data_user_name)));
		// An unknown name closes the screen and shows the user-not-exist notice; both are waited
		// for because the lookup runs in the background.
		UserInfo nobody = AppDriver.start(UserInfo.class, new Intent().putExtra("userName", "@nobody"));
		AppDriver.waitFor("closed", nobody::isFinishing);
		AppDriver.waitFor("notice", () -> ShadowToast.showedToast(nobody.getString(R.string.error_user_not_exist)));
	}
}
