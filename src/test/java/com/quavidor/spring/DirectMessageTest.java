package com.quavidor.spring;

import static com.quavidor.spring.InfoTabTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Weibo;

/** InfoTab's direct-message page, a conversation (ReplyPrivateMsgActivity) and a new message. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessageTest {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	Weibo bob;
	Spring spring;
	Weibo alice;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		bob = AppDriver.client("bob", "pw");
		spring = AppDriver.launchAndSignIn("alice", "secret");
		alice = AppDriver.client("alice", "secret");
	}

	ListView conversations(InfoTab info) {
		return page(info, R.id.btn_private_msg, PrivateMessageGroup.class);
	}

	static PrivateMessageGroup group(ListView list) {
		// Position 0 is not a conversation, so the first conversation is at 1.
		return (PrivateMessageGroup) list.getAdapter().getItem(1);
	}

	@Test
	public void conversationOpensAndReplyShowsAfterRefresh() throws Exception {
		Weibo carol = carol();
		alice.createFriendship("bob");
		alice.createFriendship("carol");
		bob.createFriendship("alice");
		bob.sendDirectMessage("alice", "hi alice");
		alice.sendDirectMessage("bob", "hi bob");
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = conversations(info);
		// The header, bob's conversation and the footer. Carol's message was sent after the load.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("bob", group(list).mFriend.name);
		carol.sendDirectMessage("alice", "from carol"); // shows after the refresh

		tap(list, 1);
		ReplyPrivateMsgActivity chat = AppDriver.next(info);
		// Bob's "hi alice" and alice's "hi bob".
		assertEquals(2, ((ListView) chat.findViewById(R.id.chat_history_list)).getAdapter().getCount());
		((EditText) chat.findViewById(R.id.edit_msg_content)).setText("and again");
		chat.findViewById(R.id.send_btn).performClick();
		AppDriver.waitFor("sent", chat::isFinishing);
		assertEquals(chat.getString(R.string.msg_send_dm_success), toast());
		assertEquals("and again", bob.getDirectMessages().get(0).getText());

		info.findViewById(R.id.refresh_btn).performClick();
		settled(list);
		// Bob's conversation now holds three messages: the two before plus "and again".
		AppDriver.waitFor("refreshed", () -> group(list).getSize() == 3);
		assertEquals("and again", group(list).getLastMessageText());
	}

	@Test
	public void conversationDeletesAMessageAndTheLastTakesTheConversation() throws Exception {
		alice.createFriendship("bob");
		bob.sendDirectMessage("alice", "one");
		bob.sendDirectMessage("alice", "two");
		bob.sendDirectMessage("alice", "three");
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		tap(conversations(info), 1);
		ReplyPrivateMsgActivity chat = AppDriver.next(info);
		ListView messages = (ListView) chat.findViewById(R.id.chat_history_list);

		ShadowDialog.reset();
		tap(messages, 0); // asks first
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settled(messages);
		assertEquals(chat.getString(R.string.delete_success), toast());
		assertEquals(2, alice.getDirectMessages().size());
		AppDriver.waitFor("row gone", () -> messages.getAdapter().getCount() == 2);
		ShadowToast.reset();
		// The long-press menu's first item deletes without asking, so the toast follows at once.
		menu(messages, 0, 0);
		assertEquals(chat.getString(R.string.delete_success), toast());
		assertEquals(1, alice.getDirectMessages().size());
		AppDriver.waitFor("row gone", () -> messages.getAdapter().getCount() == 1);
		// The last message is gone from the service already. Deleting it here fails with "not
		// exist", yet the conversation list still ends up empty.
		alice.destroyDirectMessage(alice.getDirectMessages().get(0).getId()); // on another phone
		ShadowToast.reset();
		menu(messages, 0, 0);
		assertEquals(chat.getString(R.string.delete_failed) + "\n" + chat.getString(R.string.error_pm_not_exist),
				toast());
		assertTrue(WeiboConfig.getWeiboData().mPrivateMsgGroupList.isEmpty());
	}

	@Test
	public void conversationIsDeletedFromItsLongPressMenu() throws Exception {
		Weibo carol = carol();
		alice.createFriendship("bob");
		alice.createFriendship("carol");
		bob.createFriendship("alice");
		bob.sendDirectMessage("alice", "one");
		alice.sendDirectMessage("bob", "two");
		// Alice and bob's conversation holds three messages; "three" is removed elsewhere before
		// the delete. The toast counts 3 deleted and 0 failed. Carol is at row 1, so row 2 is
		// bob's.
		long gone = alice.sendDirectMessage("bob", "three").getId();
		carol.sendDirectMessage("alice", "from carol");
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = conversations(info);
		assertEquals("carol", group(list).mFriend.name);
		alice.destroyDirectMessage(gone); // on another phone: counts as deleted

		menu(list, 2, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settled(list);
		assertEquals(info.getString(R.string.delete_dm_total_success) + 3 + info.getString(R.string.tiao) + ","
				+ info.getString(R.string.delete_dm_total_fail) + 0 + info.getString(R.string.tiao), toast());
		assertTrue(alice.getDirectMessages().get(0).getText().equals("from carol")
				&& alice.getSentDirectMessages().isEmpty());
		// Header, carol's conversation, footer.
		AppDriver.waitFor("conversation gone", () -> list.getAdapter().getCount() == 3);
		assertEquals("carol", group(list).mFriend.name);
	}

	@Test
	public void olderMessagesAreKeptAfterARestart() throws Exception {
		alice.createFriendship("bob");
		for (int i = 0; i < 25; i++) {
			bob.sendDirectMessage("alice", "m" + i);
		}
		ListView list = conversations(AppDriver.tab(spring, InfoTab.class, 1));
		// One page holds twenty messages. The footer loads the remaining five.
		assertEquals(20, group(list).getSize());
		tap(list, 2); // the footer
		AppDriver.waitFor("older", () -> group(list).getSize() == 25);
		WeiboConfig.exec.submit(() -> null).get(); // the save is done

		WeiboConfig.ResetInstance(); // a new process: no cached conversations
		ListView restored = conversations(AppDriver.tab(AppDriver.launch(), InfoTab.class, 1));
		assertEquals(25, group(restored).getSize());
		// After the restart the oldest message, m0, comes first.
		assertEquals("m0", group(restored).getMessages().get(0).mContent);
	}

	/** Older messages bring in another's conversation; one deleted before stays out. */
	@Test
	public void olderMessagesBringConversationsInButNotADeletedOne() throws Exception {
		Weibo carol = carol();
		Weibo dave = AppDriver.client("dave", "pw");
		alice.createFriendship("bob");
		alice.createFriendship("carol");
		alice.createFriendship("dave");
		dave.sendDirectMessage("alice", "from dave");
		// Dave's message is the oldest. Bob's twenty and carol's one fill the first page of
		// twenty, so dave's conversation only comes in with the older messages.
		for (int i = 0; i < 20; i++) {
			bob.sendDirectMessage("alice", "m" + i);
		}
		carol.sendDirectMessage("alice", "from carol");
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = conversations(info);
		// Header, bob, carol, footer, with bob and carol in either order.
		assertEquals(4, list.getAdapter().getCount());
		menu(list, group(list).mFriend.name.equals("carol") ? 1 : 2, 0); // carol's
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor("deleted", () -> list.getAdapter().getCount() == 3);

		tap(list, 2); // the footer
		settled(list);
		ListAdapter shown = list.getAdapter();
		// Runs main-looper tasks one at a time, at most twenty, until the adapter is replaced. The
		// count is then read before any layout.
		for (int i = 0; i < 20 && list.getAdapter() == shown; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // up to the older groups, before a layout
		}
		assertEquals(4, list.getCount()); // bob's and dave's: carol's emptied conversation stays out
	}

	/** HomeTab's notification opens the page with LoadRefresh: the cached conversations reload. */
	@Test
	public void notificationReloadsTheCachedConversations() throws Exception {
		alice.createFriendship("bob");
		bob.sendDirectMessage("alice", "one");
		assertEquals(1, group(conversations(AppDriver.tab(spring, InfoTab.class, 1))).getSize());
		bob.sendDirectMessage("alice", "two");
		// The extras a notification would carry: open page 1, reload, and clear the cached data.
		Intent intent = new Intent().putExtra("LoadingPage", 1).putExtra("LoadRefresh", true)
				.putExtra("CLEAR_DATA", true);
		InfoTab info = AppDriver.start(InfoTab.class, intent);
		ListView list = (ListView) info.findViewById(R.id.info_content_listview);
		// The cached conversation comes back holding both messages.
		AppDriver.waitFor("reloaded", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3
				&& group(list).getSize() == 2);
	}

	Weibo carol() throws Exception {
		return AppDriver.client("carol", "pw");
	}

	WriteNewPrivateMsgActivity newMessage() {
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		info.findViewById(R.id.btn_private_msg).performClick();
		info.findViewById(R.id.writeblog_btn).performClick();
		return AppDriver.next(info);
	}

	static void send(WriteNewPrivateMsgActivity write, String to, String text) {
		ShadowToast.reset();
		((EditText) write.findViewById(R.id.edit_recipient)).setText(to);
		((EditText) write.findViewById(R.id.edit_msg_content)).setText(text);
		write.findViewById(R.id.send_btn).performClick();
	}

	@Test
	public void newMessageGoesToTheTypedRecipient() throws Exception {
		bob.createFriendship("alice");
		WriteNewPrivateMsgActivity write = newMessage();
		send(write, "bob", "hello bob");
		assertEquals(write.getString(R.string.msg_send_dm_success), toast());
		assertTrue(write.isFinishing());
		assertEquals("hello bob", bob.getDirectMessages().get(0).getText());
	}

	/** The service refuses a message to one who does not follow me; the text stays. */
	@Test
	public void newMessageToANonFollowerIsRefused() throws Exception {
		WriteNewPrivateMsgActivity write = newMessage();
		send(write, "bob", "hello bob");
		assertTrue(toast().contains("not your follower"));
		assertFalse(write.isFinishing());
		assertEquals("hello bob", ((EditText) write.findViewById(R.id.edit_msg_content)).getText().toString());
		assertTrue(bob.getDirectMessages().isEmpty());
	}

	@Test
	public void newMessageRefusesBadInputAndKeepsIt() throws Exception {
		WriteNewPrivateMsgActivity write = AppDriver.start(WriteNewPrivateMsgActivity.class, new Intent());
		send(write, " ", "text");
		assertEquals(write.getString(R.string.error_recipient_null), toast());
		send(write, "bob", " ");
		assertEquals(write.getString(R.string.error_content_null), toast());
		// 301 characters is refused as too long.
		send(write, "bob", new String(new char[301]).replace('\0', 'x'));
		assertEquals(write.getString(R.string.error_content_too_long), toast());
		// No user named "nobody" is registered.
		send(write, "nobody", "text");
		assertEquals(write.getString(R.string.error_user_not_exist), toast());
		assertFalse(write.isFinishing());
		assertEquals("text", ((EditText) write.findViewById(R.id.edit_msg_content)).getText().toString());
		assertTrue(bob.getDirectMessages().isEmpty());
	}

	/** The picker lists whom I follow; picking one who does not follow me back warns. */
	@Test
	public void pickedRecipientWhoDoesNotFollowBackIsWarned() throws Exception {
		Weibo carol = carol();
		alice.createFriendship("bob");
		alice.createFriendship("carol");
		carol.createFriendship("alice");
		WriteNewPrivateMsgActivity write = newMessage();
		for (String name : new String[] { "carol", "bob" }) {
			write.findViewById(R.id.btn_select_fans).performClick();
			ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListViewName);
			AppDriver.waitFor("friends", () -> names.getAdapter().getCount() == 3);
			// Carol and bob take rows 0 and 1 in either order.
			int i = names.getAdapter().getItem(0).equals(name) ? 0 : 1;
			names.performItemClick(null, i, i);
		}
		assertEquals("bob" + write.getString(R.string.error_not_fans), toast());
		// Carol follows alice, so picking her gives no warning; only bob's pick warns.
		assertFalse(ShadowToast.showedToast("carol" + write.getString(R.string.error_not_fans)));
		assertEquals("bob", ((EditText) write.findViewById(R.id.edit_recipient)).getText().toString());
	}
}
