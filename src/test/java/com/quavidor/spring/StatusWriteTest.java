/*
 * Robolectric tests of the screens reached from a signed-in user's home timeline: the status
 * detail, the WriteBlog, RepostBlog and CommentBlog composers, the comment list and the picture
 * rotate screen. Each test seeds data through direct service clients, alice and where needed bob,
 * then drives the UI with clicks, dialog choices and receiveResult. It checks the outcome on the
 * service through the same clients. The Media provider, registered under the authority media in
 * setUp, answers gallery picks with the path held in its static field. The picture helper writes
 * real PNG files that the upload checks decode again. Waiting helpers go through
 * AppDriver.waitFor, since several actions finish off the main thread, as the tests' own checks
 * show.
 */
package com.quavidor.spring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Comment;
import weibo4j.Status;
import weibo4j.Weibo;

/**
 * Status detail, writing a status (text, picture, location, @, #, emotion, length), repost,
 * comment, reply to a comment and rotating a picture: from the friends timeline of a signed-in
 * user, on the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusWriteTest {
	/**
	 * The rule AppDriver.serviceLock supplies wraps every test method in this class.
	 */
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	/** The phone's media store: files scanned for the camera stay file URIs; a picked picture has the path in DATA. */
	public static class Media extends ContentProvider {
		/**
		 * Set by pickFromGallery before it delivers the result, and returned as the DATA column of
		 * every query; it is static so the test can set it while Robolectric holds the provider
		 * instance.
		 */
		static String path;

		/**
		 * The method name and extras are ignored; arg is wrapped as a file URI and returned under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Every query gets a one-row cursor whose DATA column holds path, whatever the URI,
		 * projection or selection; if path is null, the row holds null.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		/**
		 * The remaining overrides change nothing: onCreate reports success, insert returns null
		 * and delete and update report zero rows.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Client for the test user, made in setUp; used to seed statuses and to check what the app
	 * sent to the service.
	 */
	private Weibo alice;
	/**
	 * Set by signIn; it stays null in a test until that test signs in.
	 */
	private HomeTab home;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a phone
		// Registers Media under the authority that the content URI in pickFromGallery names, so
		// gallery results resolve to this provider.
		Robolectric.setupContentProvider(Media.class, "media");
		alice = AppDriver.client("alice", "secret");
	}

	/** Alice signs in and sees her friends timeline. */
	private void signIn() {
		home = AppDriver.tab(AppDriver.launchAndSignIn("alice", "secret"), HomeTab.class, 0);
	}

	/** Taps the first of the `rows` statuses of the timeline. */
	private WeiboContent openFirst(int rows) {
		signIn();
		final ListView list = (ListView) home.findViewById(R.id.home_listview);
		// The adapter must hold at least rows + 2 items before the tap, so rows besides the
		// statuses are counted; the tests rely on the newest status sitting at position 1.
		AppDriver.waitFor("timeline", () -> list.getAdapter() != null && list.getAdapter().getCount() >= rows + 2);
		// performItemClick with a null view, and with the id equal to the position, fires the
		// list's click listener for position 1.
		list.performItemClick(null, 1, 1);
		return AppDriver.next(home);
	}

	private WriteBlog write() {
		signIn();
		home.findViewById(R.id.writeblog_btn).performClick();
		return AppDriver.next(home);
	}

	private static EditText edit(Activity a) {
		return (EditText) a.findViewById(R.id.blog_content);
	}

	private static void send(Activity a) {
		a.findViewById(R.id.send_btn).performClick();
		// Success is detected by the composer finishing. Tests that expect a refusal click
		// send_btn directly instead, because this wait would never end for them.
		AppDriver.waitFor("sent", () -> a.isFinishing());
	}

	private static void waitToast(int id) {
		String text = RuntimeEnvironment.getApplication().getString(id);
		// String.valueOf turns a missing toast into the text null, so the comparison fails and the
		// wait goes on instead of throwing.
		AppDriver.waitFor(text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void choose(AlertDialog d, int item) {
		// The row view is built from the dialog's own adapter and clicked, so the dialog's item
		// listener runs as if the row were tapped; item serves as both position and id.
		d.getListView().performItemClick(d.getListView().getAdapter().getView(item, null, null), item, item);
	}

	private static File picture(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// A real PNG of the given size is written, so the app decodes actual pixels; because setUp
		// disallows invalid image data, decoding a deleted file gives null.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Picks the picture from the gallery in WriteBlog's picture dialog. */
	private static void pickFromGallery(WriteBlog w, File file) {
		w.findViewById(R.id.add_image_btn).performClick();
		// Item 1 of the picture dialog is taken as the gallery choice; item 0, the camera, is used
		// in rotatesACameraPictureBeforeSending.
		choose(dialog(), 1);
		IntentForResult gallery = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The path must be set before receiveResult, since handling the result resolves the
		// content URI through Media and reads DATA.
		Media.path = file.getPath();
		// The returned URI falls under the media authority, so the resolver sends its query to
		// Media.
		shadowOf(w).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	private static Drawable thumbnail(WriteBlog w) {
		return ((ImageButton) w.findViewById(R.id.img_thumbnail)).getDrawable();
	}

	private static Bitmap uploaded(Status s) {
		// The service keeps the original picture as a file URI; decoding it gives a bitmap when a
		// picture was uploaded, and null when no file is there.
		return BitmapFactory.decodeFile(new File(URI.create(s.getOriginal_pic())).getPath());
	}

	@Test
	public void detailShowsCountsAndOpensPictureAndAuthor() throws Exception {
		// The text is URL-encoded before uploadStatus, and the detail screen is expected to show
		// it decoded as plain words.
		alice.uploadStatus(URLEncoder.encode("a picture", "UTF-8"), picture("p.png", 40, 20));
		Status s = alice.getUserTimeline().get(0);
		Weibo bob = AppDriver.client("bob", "pw");
		bob.updateComment("nice", String.valueOf(s.getId()), null);
		bob.updateComment("very nice", String.valueOf(s.getId()), null);
		bob.repost(String.valueOf(s.getId()), "look");
		WeiboContent c = openFirst(1);
		assertEquals("a picture", ((TextView) c.findViewById(R.id.myword)).getText().toString());
		// The count labels fill in after a load, so the comment label is waited on; the repost
		// label is checked once that has happened.
		AppDriver.waitFor("counts", () -> "评论 2".contentEquals(((TextView) c.findViewById(R.id.button_show_comment)).getText()));
		assertEquals("转发 1", ((TextView) c.findViewById(R.id.button_forward)).getText());

		c.findViewById(R.id.forwardimage).performClick();
		PictureView picture = AppDriver.next(c);
		assertEquals(s.getBmiddle_pic(), picture.getIntent().getStringExtra("imageUrl"));
		// The picture screen counts as loaded once its progress bar is GONE.
		AppDriver.waitFor("picture", () -> picture.findViewById(R.id.picture_progressbar).getVisibility() == View.GONE);

		c.findViewById(R.id.layout_userinfo).performClick();
		UserInfo author = AppDriver.next(c);
		assertEquals(alice.mUserSpID, author.getIntent().getLongExtra("userId", 0));
	}

	@Test
	public void detailSharesAndCopiesTheText() throws Exception {
		alice.updateStatus("hello all");
		WeiboContent c = openFirst(1);
		c.findViewById(R.id.share_button).performClick();
		// Share starts a chooser; the intent wrapped in its EXTRA_INTENT carries the author name
		// and the text joined by a colon.
		Intent share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("alice:hello all", share.getStringExtra(Intent.EXTRA_TEXT));

		c.findViewById(R.id.contentcopy).performLongClick();
		// A long press on the text opens a dialog whose item 0 copies the status text to the
		// clipboard.
		choose(dialog(), 0);
		ClipboardManager clipboard = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello all", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void onlyTheAuthorDeletesAStatus() throws Exception {
		// register returns bob's id; following him puts his status into alice's friends timeline.
		alice.createFriendship(String.valueOf(AppDriver.register("bob", "pw")));
		alice.updateStatus("mine");
		AppDriver.client("bob", "pw").updateStatus("bob's");
		WeiboContent bobs = openFirst(2);
		bobs.findViewById(R.id.contentcopy).performLongClick();
		// Bob's status is the newer one, so position 1 opens it; because alice did not write it,
		// the long-press dialog has two items and no delete.
		assertEquals(2, dialog().getListView().getAdapter().getCount()); // copy, copy forwarded

		((ListView) home.findViewById(R.id.home_listview)).performItemClick(null, 2, 2);
		WeiboContent mine = AppDriver.next(home);
		mine.findViewById(R.id.contentcopy).performLongClick();
		// On alice's own status the dialog has a third item, index 2, which asks for confirmation
		// with a positive button before deleting.
		choose(dialog(), 2);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, alice.getUserTimeline().size()); // the delete runs off the main thread
		AppDriver.waitFor("deleted", () -> mine.isFinishing());
		assertEquals(0, alice.getUserTimeline().size());
		// The static flag on HomeTab must be set once a delete from the detail screen succeeds.
		assertTrue(HomeTab.mIsDelete_incontent);
	}

	@Test
	public void detailFavouritesOffTheMainThreadAndSaysWhenItFails() throws Exception {
		Status s = alice.updateStatus("keep this");
		WeiboContent c = openFirst(1);
		TextView fav = (TextView) c.findViewById(R.id.favorite_button);
		fav.performClick();
		assertTrue(alice.getFavorites().isEmpty()); // the tap returns before the service is asked
		AppDriver.waitFor("favourite", () -> c.getString(R.string.removefavorite).contentEquals(fav.getText()));
		assertEquals(s.getId(), alice.getFavorites().get(0).getId());
		fav.performClick();
		AppDriver.waitFor("no favourite", () -> c.getString(R.string.favorite).contentEquals(fav.getText()));
		assertTrue(alice.getFavorites().isEmpty());

		// Destroying the status on the service first makes the next favourite request fail; the
		// app must show the exception toast and keep the favourite label.
		alice.destroyStatus(s.getId());
		fav.performClick();
		waitToast(R.string.exception);
		assertEquals(c.getString(R.string.favorite), fav.getText().toString());
	}

	@Test
	public void writesStatusWithTopicFriendAndEmotion() throws Exception {
		alice.createFriendship(String.valueOf(AppDriver.register("bob", "pw")));
		WriteBlog w = write();
		AppDriver.settle(); // the sign-in's friends check fills the list that the @ dialog shows
		EditText e = edit(w);
		e.setText("hi ");
		// The cursor sits after the three typed characters, so the topic button inserts there and
		// selects the placeholder it inserted, which the test replaces with spring.
		e.setSelection(3);
		w.findViewById(R.id.sharp_button).performClick();
		assertEquals("在此输入话题", e.getText().subSequence(e.getSelectionStart(), e.getSelectionEnd()).toString());
		e.getText().replace(e.getSelectionStart(), e.getSelectionEnd(), "spring");
		// Moving the cursor to the end puts the @ name after the topic.
		e.setSelection(e.length());

		w.findViewById(R.id.at_button).performClick();
		final ListView friends = (ListView) dialog().findViewById(R.id.ListViewName);
		// The friends list fills asynchronously, so the wait needs more than one row before item
		// 0, the first friend name, is read.
		AppDriver.waitFor("friends", () -> friends.getAdapter() != null && friends.getAdapter().getCount() > 1);
		assertEquals("bob", friends.getAdapter().getItem(0));
		friends.performItemClick(null, 0, 0);

		w.findViewById(R.id.emotion_button).performClick();
		GridView emotions = (GridView) dialog().findViewById(R.id.emotiongridView);
		// The code of the first emotion is read from the grid's adapter; the editor shows it as
		// one ImageSpan, but the sent text carries the code.
		String code = (String) emotions.getAdapter().getItem(0);
		emotions.performItemClick(null, 0, 0);
		assertEquals(1, e.getText().getSpans(0, e.length(), ImageSpan.class).length);

		send(w);
		// The expected text shows the insert order: the topic wrapped in # marks, then @bob with a
		// trailing space, then the emotion code.
		assertEquals("hi #spring#@bob " + code, alice.getUserTimeline().get(0).getText());
	}

	@Test
	public void writesStatusWithPictureFromGallery() throws Exception {
		WriteBlog w = write();
		pickFromGallery(w, picture("g.png", 80, 40));
		assertEquals(View.VISIBLE, w.findViewById(R.id.img_thumbnail).getVisibility());
		assertEquals(40, thumbnail(w).getIntrinsicWidth()); // decoded at half size
		edit(w).setText("a view");
		send(w);
		Status s = alice.getUserTimeline().get(0);
		assertEquals("a view", s.getText());
		assertNotNull(uploaded(s));
	}

	@Test
	public void writesStatusWithASharedPictureFile() throws Exception {
		signIn();
		File file = new File(Environment.getExternalStorageDirectory(), "shared.png");
		// The file is moved into external storage; the share intent carries it as a file URI in
		// EXTRA_STREAM, with text alongside.
		picture("shared.png", 80, 40).renameTo(file);
		Intent share = new Intent(home, WriteBlog.class).setAction(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_TEXT, "from my files").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// Starting WriteBlog with ACTION_SEND must load the shared picture at once and show its
		// thumbnail.
		WriteBlog w = AppDriver.start(WriteBlog.class, share);
		assertEquals(View.VISIBLE, w.findViewById(R.id.img_thumbnail).getVisibility());
		send(w);
		assertNotNull(uploaded(alice.getUserTimeline().get(0)));
	}

	@Test
	public void aPickedBitmapThatCanNotBeStoredIsDroppedWithANotice() throws Exception {
		WriteBlog w = write();
		w.findViewById(R.id.add_image_btn).performClick();
		choose(dialog(), 1);
		IntentForResult gallery = shadowOf(w).getNextStartedActivityForResult();
		File notACard = picture("not-a-card", 1, 1); // no storage card: its folder can not be made
		// External storage is pointed below a regular file, so no folder can be created under it.
		ShadowEnvironment.setExternalStorageDirectory(new File(notACard, "sdcard").toPath());
		// This result carries a bitmap in the data extra and no URI, so the app has to store it
		// before use; when that fails it shows the storage-card toast and keeps the thumbnail
		// invisible.
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
		shadowOf(w).receiveResult(gallery.intent, Activity.RESULT_OK, data);
		assertEquals(w.getString(R.string.msg_need_sd_card), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, w.findViewById(R.id.img_thumbnail).getVisibility());
	}

	@Test
	public void writesStatusWithLocation() throws Exception {
		WriteBlog w = write();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.5);
		fix.setLongitude(121.25);
		// A last known GPS fix already exists, so tapping location adds it at once without waiting
		// for an update.
		shadowOf((LocationManager) w.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		edit(w).setText("here");
		w.findViewById(R.id.add_location_btn).performClick();
		send(w);
		// The location text follows the typed text directly, then a line break and a map link
		// built from the latitude and longitude exactly as set.
		assertEquals("here我的位置：\nhttp://maps.google.com/maps?q=31.5,121.25", alice.getUserTimeline().get(0).getText());
	}

	@Test
	public void locationWaitsForAFixOrAsksToOpenSettings() {
		WriteBlog w = write();
		LocationManager lm = (LocationManager) w.getSystemService(Context.LOCATION_SERVICE);
		// With every provider disabled, tapping location opens a dialog asking to open the
		// settings.
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		w.findViewById(R.id.add_location_btn).performClick();
		assertEquals(w.getString(R.string.alert_open_setting_content), shadowOf(dialog()).getMessage());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		w.findViewById(R.id.add_location_btn).performClick();
		// With GPS enabled but no known fix, the tap adds nothing yet and the app waits for an
		// update.
		assertEquals("", edit(w).getText().toString());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.5);
		fix.setLongitude(2.5);
		// simulateLocation delivers the fix to registered listeners; the text must then end with
		// both coordinates and a trailing space.
		shadowOf(lm).simulateLocation(fix);
		AppDriver.waitFor("fix", () -> edit(w).getText().toString().endsWith("q=1.5,2.5 "));
	}

	@Test
	public void leavingWhileWaitingForAFixStopsListening() {
		signIn();
		home.findViewById(R.id.writeblog_btn).performClick();
		// The WriteBlog is built through a controller from the intent home started, so the test
		// can run its lifecycle down to destroy.
		ActivityController<WriteBlog> controller = Robolectric.buildActivity(WriteBlog.class,
				shadowOf(home).getNextStartedActivity()).setup();
		LocationManager lm = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		controller.get().findViewById(R.id.add_location_btn).performClick();
		// A tap without a fix registers exactly one update listener, and after destroy none may
		// remain.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void lengthIsCheckedOnEveryComposer() throws Exception {
		alice.updateStatus("first");
		WeiboContent c = openFirst(1);
		// A char array of 141 zero chars, each replaced by x, gives a 141-character text, one over
		// the 140 shown in the counter.
		String tooLong = new String(new char[141]).replace('\0', 'x');
		c.findViewById(R.id.comment_button).performClick();
		CommentBlog comment = AppDriver.next(c);
		c.findViewById(R.id.forward_button).performClick();
		RepostBlog repost = AppDriver.next(c);
		home.findViewById(R.id.writeblog_btn).performClick();
		WriteBlog w = AppDriver.next(home);
		// All three composers are opened first and stay open, and each one gets the same
		// over-length check in turn.
		for (Activity a : new Activity[] { comment, repost, w }) {
			// Toasts are reset every round, so waitToast cannot match the toast the previous
			// composer left.
			ShadowToast.reset();
			edit(a).setText(tooLong);
			assertEquals("141/140", ((TextView) a.findViewById(R.id.word_count)).getText().toString());
			a.findViewById(R.id.send_btn).performClick();
			waitToast(R.string.error_content_too_long);
			assertFalse(a.isFinishing());
		}
		// Text made only of spaces counts as empty and is refused with the empty-content toast.
		edit(w).setText("   ");
		w.findViewById(R.id.send_btn).performClick();
		waitToast(R.string.error_content_null);
		// None of the refused sends reached the service: alice still has one status, and it has no
		// comments.
		assertEquals(1, alice.getUserTimeline().size());
		assertTrue(alice.getCommentsPage(String.valueOf(alice.getUserTimeline().get(0).getId()), 1).isEmpty());
	}

	@Test
	public void sendSignsInAgainAndRefusesARepeatedStatus() throws Exception {
		alice.updateStatus("same");
		WriteBlog w = write();
		WeiboConfig.ResetInstance(); // the client has lost its token: sendBlog signs in with the stored account
		edit(w).setText("same");
		w.findViewById(R.id.send_btn).performClick();
		// The service refuses the repeated text, and the screen stays open so the text can be
		// changed and sent again.
		waitToast(R.string.error_content_repeat);
		assertFalse(w.isFinishing());
		edit(w).setText("other");
		send(w);
		assertEquals("other", alice.getUserTimeline().get(0).getText());
	}

	@Test
	public void repostsWithACommentFromDetail() throws Exception {
		alice.createFriendship(String.valueOf(AppDriver.register("bob", "pw")));
		Status bobs = AppDriver.client("bob", "pw").updateStatus("news");
		WeiboContent c = openFirst(1);
		c.findViewById(R.id.forward_button).performClick();
		RepostBlog r = AppDriver.next(c);
		// Reposting a plain status starts with an empty text box.
		assertEquals("", edit(r).getText().toString());
		edit(r).setText("read this");
		((CheckBox) r.findViewById(R.id.pushblog)).setChecked(true);
		// With pushblog ticked, sending reposts and also comments on bob's status with the same
		// text.
		send(r);
		Status mine = alice.getUserTimeline().get(0);
		assertEquals("read this", mine.getText());
		assertEquals(bobs.getId(), mine.getRetweetDetails().getRetweetId());
		assertEquals("read this", alice.getCommentsPage(String.valueOf(bobs.getId()), 1).get(0).getText());
	}

	@Test
	public void repostLeftWhileSendingStillCommentsAsItsBoxSays() throws Exception {
		alice.createFriendship(String.valueOf(AppDriver.register("bob", "pw")));
		Status bobs = AppDriver.client("bob", "pw").updateStatus("news");
		WeiboContent c = openFirst(1);
		c.findViewById(R.id.forward_button).performClick();
		RepostBlog r = AppDriver.next(c);
		edit(r).setText("read this");
		((CheckBox) r.findViewById(R.id.pushblog)).setChecked(true);
		// Send is clicked and the screen finished right away, before the work ends.
		r.findViewById(R.id.send_btn).performClick();
		r.finish(); // back while it sends, then the repost screen again, its box not ticked
		c.findViewById(R.id.forward_button).performClick();
		// A new RepostBlog opens with its box unticked; the comment must still follow the box that
		// was ticked for the first send.
		AppDriver.next(c);
		AppDriver.waitFor("comment", () -> !alice.getCommentsPage(String.valueOf(bobs.getId()), 1).isEmpty());
		assertEquals("read this", alice.getCommentsPage(String.valueOf(bobs.getId()), 1).get(0).getText());
	}

	@Test
	public void repostOfARepostQuotesItAndShowsTheOriginalsCounts() throws Exception {
		alice.createFriendship(String.valueOf(AppDriver.register("bob", "pw")));
		Weibo bob = AppDriver.client("bob", "pw");
		Status original = bob.updateStatus("orig");
		bob.updateComment("first!", String.valueOf(original.getId()), null);
		bob.repost(String.valueOf(original.getId()), "look");
		WeiboContent c = openFirst(2);
		// For a repost, the detail quotes the original as @author: text and shows the original's
		// comment and repost counts, one each here.
		assertEquals("@bob: orig", ((TextView) c.findViewById(R.id.ownerforward)).getText().toString());
		AppDriver.waitFor("original's counts",
				() -> "1".contentEquals(((TextView) c.findViewById(R.id.original_weibo_comment)).getText()));
		assertEquals("1", ((TextView) c.findViewById(R.id.original_weibo_forward)).getText().toString());

		c.findViewById(R.id.forward_button).performClick();
		RepostBlog r = AppDriver.next(c);
		// Reposting a repost fills in // @author: followed by that repost's text, and the new
		// repost points at the original, not at bob's repost.
		assertEquals("//@bob:look", edit(r).getText().toString());
		send(r);
		Status mine = alice.getUserTimeline().get(0);
		assertEquals("//@bob:look", mine.getText());
		assertEquals(original.getId(), mine.getRetweetDetails().getRetweetId());
	}

	@Test
	public void commentsAndAlsoRepostsFromDetail() throws Exception {
		alice.updateStatus("morning");
		WeiboContent c = openFirst(1);
		c.findViewById(R.id.comment_button).performClick();
		CommentBlog cb = AppDriver.next(c);
		edit(cb).setText("to myself");
		((CheckBox) cb.findViewById(R.id.pushblog)).setChecked(true);
		send(cb);
		// With pushblog ticked on the comment screen, sending also reposts, so the repost is index
		// 0 of alice's timeline and the commented status is index 1.
		Status status = alice.getUserTimeline().get(1);
		Comment comment = alice.getCommentsPage(String.valueOf(status.getId()), 1).get(0);
		assertEquals("to myself", comment.getText());
		// A comment made on a status, not on another comment, has no reply comment.
		assertNull(comment.getReplyComment());
		assertEquals(status.getId(), alice.getUserTimeline().get(0).getRetweetDetails().getRetweetId());
	}

	@Test
	public void repliesToACommentFromTheCommentList() throws Exception {
		Status s = alice.updateStatus("question");
		Weibo bob = AppDriver.client("bob", "pw");
		Comment bobs = bob.updateComment("answer", String.valueOf(s.getId()), null);
		WeiboContent c = openFirst(1);
		c.findViewById(R.id.button_show_comment).performClick();
		CheckComment list = AppDriver.next(c);
		ListView rows = (ListView) list.findViewById(R.id.comment_listview);
		// One comment gives a count of 2, so the list holds one row that is not a comment.
		AppDriver.waitFor("comments", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// Tapping row 0, bob's comment, opens CommentBlog already holding a reply prefix to @bob.
		rows.performItemClick(null, 0, 0);
		CommentBlog reply = AppDriver.next(list);
		assertEquals("回复@bob:", edit(reply).getText().toString());
		edit(reply).append("thanks");
		send(reply);

		// Bob's comments-to-me list has the reply first, and the reply links to his comment
		// through getReplyComment.
		Comment stored = bob.getCommentsToMe().get(0);
		assertEquals("回复@bob:thanks", stored.getText());
		assertEquals(bobs.getId(), stored.getReplyComment().getId());
		c.findViewById(R.id.button_show_comment).performClick();
		CheckComment again = AppDriver.next(c);
		ListView shown = (ListView) again.findViewById(R.id.comment_listview);
		// The list is opened again so it reloads; with two comments the count is 3, and the reply
		// is the newest, at position 0.
		AppDriver.waitFor("reply listed", () -> shown.getAdapter() != null && shown.getAdapter().getCount() == 3);
		assertEquals("回复@bob:thanks", ((CheckComment.CommentDetail) shown.getAdapter().getItem(0)).comment);
	}

	@Test
	public void failedCommentOrRepostKeepsTheScreen() throws Exception {
		Status s = alice.updateStatus("short-lived");
		WeiboContent c = openFirst(1);
		c.findViewById(R.id.comment_button).performClick();
		CommentBlog cb = AppDriver.next(c);
		c.findViewById(R.id.forward_button).performClick();
		RepostBlog rb = AppDriver.next(c);
		// The status is destroyed only after both composers are open, so the comment and the
		// repost both fail on the service.
		alice.destroyStatus(s.getId());
		edit(cb).setText("too late");
		cb.findViewById(R.id.send_btn).performClick();
		waitToast(R.string.comment_blog_failed);
		edit(rb).setText("too late");
		rb.findViewById(R.id.send_btn).performClick();
		waitToast(R.string.repost_blog_failed);
		// After the failures, each composer must stay open, each having shown its own failure
		// toast.
		assertFalse(cb.isFinishing() || rb.isFinishing());
		assertEquals(0, alice.getUserTimeline().size());
	}

	@Test
	public void rotatesACameraPictureBeforeSending() throws Exception {
		WriteBlog w = write();
		w.findViewById(R.id.add_image_btn).performClick();
		choose(dialog(), 0);
		IntentForResult camera = shadowOf(w).getNextStartedActivityForResult();
		// The camera intent names an output file under external storage.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(output.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		// The test writes the picture to that path, standing in for the camera.
		picture("shot.png", 60, 30).renameTo(new File(output.getPath())); // the camera writes there
		shadowOf(w).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The 60 by 30 picture shows at half size, so the thumbnail is 30 wide.
		assertEquals(30, thumbnail(w).getIntrinsicWidth());

		w.findViewById(R.id.img_thumbnail).performClick();
		// Tapping the thumbnail opens a dialog whose item 1 starts the rotate screen for a result.
		choose(dialog(), 1);
		IntentForResult rotate = shadowOf(w).getNextStartedActivityForResult();
		RotateImageActivity r = AppDriver.start(RotateImageActivity.class, rotate.intent);
		r.findViewById(R.id.edit_rotate_right_btn).performClick();
		r.findViewById(R.id.edit_ok_btn).performClick();
		assertTrue(r.isFinishing());
		// After a right turn the half-size thumbnail is 15 by 30, so its height is 30, the former
		// width.
		shadowOf(w).receiveResult(rotate.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals(30, thumbnail(w).getIntrinsicHeight());

		edit(w).setText("upright");
		send(w);
		Bitmap sent = uploaded(alice.getUserTimeline().get(0));
		// The uploaded picture is taller than it is wide, so the rotation reached the sent file
		// and not only the thumbnail.
		assertTrue(sent.getHeight() > sent.getWidth());
	}

	@Test
	public void rotatingWithoutAPictureClosesWithItsNotice() throws Exception {
		WriteBlog w = write();
		File gone = picture("gone.png", 20, 10);
		pickFromGallery(w, gone);
		// The picture file is deleted after the pick, so the rotate screen has nothing to load.
		assertTrue(gone.delete());
		w.findViewById(R.id.img_thumbnail).performClick();
		choose(dialog(), 1);
		RotateImageActivity r = AppDriver.start(RotateImageActivity.class,
				shadowOf(w).getNextStartedActivityForResult().intent);
		// The rotate screen finishes as soon as it starts with no picture, yet a tap on rotate
		// left must still show the rotate-failed toast.
		assertTrue(r.isFinishing());
		r.findViewById(R.id.edit_rotate_left_btn).performClick();
		assertEquals(r.getString(R.string.msg_rotate_failed), ShadowToast.getTextOfLatestToast());
	}
}
