// Stand-in for the microblog service's Java client (weibo4j), in-process: the service itself runs
// here on one in-memory store shared by every Weibo instance, so what one account posts another
// sees. Ids of users, statuses, comments, messages, follows and topics come from one counter.
// Files (avatars, pictures) are kept in DIR and handed out as file: URLs.
package weibo4j;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Weibo {
	public static final File DIR = new File(System.getProperty("java.io.tmpdir"), "weibo4j-stand-in");
	static final List<User> users = new CopyOnWriteArrayList<User>();
	static final List<Status> statuses = new CopyOnWriteArrayList<Status>();
	static final List<Comment> comments = new CopyOnWriteArrayList<Comment>();
	static final List<DirectMessage> messages = new CopyOnWriteArrayList<DirectMessage>();
	static final List<long[]> follows = new CopyOnWriteArrayList<long[]>(); // {follower, friend, id}
	static final List<long[]> favourites = new CopyOnWriteArrayList<long[]>(); // {user, status, id}
	static final List<Trend> topics = new CopyOnWriteArrayList<Trend>(); // followed topics
	static long seq = 1000;

	public long mUserSpID;
	public String mUserSpName;
	private String token;

	/** The app's official account, which the first-login dialog follows by this id; no one signs in as it. */
	static final long OFFICIAL_ID = 1234567890L;

	static {
		reset();
	}

	/** Empties the store but for the official account (for tests); the next id is 1001 again. */
	public static synchronized void reset() {
		users.clear();
		statuses.clear();
		comments.clear();
		messages.clear();
		follows.clear();
		favourites.clear();
		topics.clear();
		seq = 1000;
		users.add(newUser(OFFICIAL_ID, "spring", UUID.randomUUID().toString()));
	}

	static User newUser(long id, String screenName, String password) {
		User u = new User(id, screenName);
		u.password = password;
		u.token = UUID.randomUUID().toString();
		u.secret = UUID.randomUUID().toString();
		u.marks = new long[] { seq, seq, seq, seq, seq };
		u.profileImageUrl = avatar(u.id, null);
		return u;
	}

	static synchronized long nextId() {
		return ++seq;
	}

	// ---- signing in

	/** Signs in; the first sign-in of a name registers it. Returns {token, secret} for setToken. */
	public String[] login(String screenName, String password) throws WeiboException {
		synchronized (Weibo.class) {
			User u = byName(screenName);
			if (u == null) {
				u = newUser(nextId(), screenName, password);
				users.add(u);
			} else if (!u.password.equals(password)) {
				throw new WeiboException(40301, "wrong password");
			}
			setToken(u.token, u.secret);
			return new String[] { u.token, u.secret };
		}
	}

	public void setToken(String token, String secret) {
		// A token pair the store does not know leaves this client signed out; the real client
		// keeps any pair without checking it.
		this.token = null;
		for (User u : users) {
			if (u.token.equals(token) && u.secret.equals(secret)) {
				this.token = token;
				mUserSpID = u.id;
				mUserSpName = u.screenName;
			}
		}
	}

	public boolean isAuthentication() {
		return viewer() != null;
	}

	/** The signed-in user; each request of a client passes here, one at a time, as at a server. */
	User viewer() {
		synchronized (Weibo.class) {
			for (User u : users) {
				if (u.token.equals(token)) {
					return u;
				}
			}
			return null;
		}
	}

	User me() throws WeiboException {
		User u = viewer();
		if (u == null) {
			throw new WeiboException(40300, "not signed in");
		}
		return u;
	}

	// ---- look-ups and copies for the callers

	static User byName(String name) {
		for (User u : users) {
			if (u.screenName.equals(name)) {
				return u;
			}
		}
		return null;
	}

	static User user(String idOrName) throws WeiboException {
		for (User u : users) {
			if (String.valueOf(u.id).equals(idOrName)) {
				return u;
			}
		}
		User u = byName(idOrName);
		if (u == null) {
			throw new WeiboException(40023, "no such user: " + idOrName);
		}
		return u;
	}

	static Status status(String id) throws WeiboException {
		for (Status s : statuses) {
			if (String.valueOf(s.id).equals(id.trim())) {
				return s;
			}
		}
		throw new WeiboException(40010, "no such status: " + id);
	}

	static <T> List<T> select(List<T> list, Predicate<T> p) {
		List<T> r = new ArrayList<T>();
		for (T t : list) {
			if (p.test(t)) {
				r.add(t);
			}
		}
		return r;
	}

	static boolean has(List<long[]> list, long a, long b) {
		return !select(list, f -> f[0] == a && f[1] == b).isEmpty();
	}

	static boolean follows(long a, long b) {
		return has(follows, a, b);
	}

	static long id(Object o) {
		return o instanceof Status ? ((Status) o).id : o instanceof Comment ? ((Comment) o).id : ((DirectMessage) o).id;
	}

	/** Newest first, within since/max id, then the page of count items (20 by default). */
	static <T> List<T> page(List<T> list, Paging p) {
		List<T> r = select(list, t -> (p.sinceId <= 0 || id(t) > p.sinceId) && (p.maxId <= 0 || id(t) <= p.maxId));
		Collections.sort(r, (a, b) -> Long.compare(id(b), id(a)));
		int count = p.count > 0 ? p.count : 20, from = Math.min((Math.max(p.page, 1) - 1) * count, r.size());
		return new ArrayList<T>(r.subList(from, Math.min(from + count, r.size())));
	}

	User out(User u) {
		User c = u.copy();
		c.followersCount = select(follows, f -> f[1] == u.id).size();
		c.friendsCount = select(follows, f -> f[0] == u.id).size();
		c.statusesCount = select(statuses, s -> s.user == u).size();
		c.favouritesCount = select(favourites, f -> f[0] == u.id).size();
		User v = viewer();
		c.following = v != null && follows(v.id, u.id);
		return c;
	}

	List<User> outUsers(List<User> list) {
		List<User> r = new ArrayList<User>();
		for (User u : list) {
			r.add(out(u));
		}
		return r;
	}

	Status out(Status s) {
		if (s == null) {
			return null;
		}
		Status c = new Status(s.id, out(s.user), s.text);
		c.createdAt = s.createdAt;
		c.thumbnail = s.thumbnail;
		c.middle = s.middle;
		c.original = s.original;
		c.retweeted = out(s.retweeted);
		return c;
	}

	List<Status> statuses(Predicate<Status> p, Paging page) {
		List<Status> r = new ArrayList<Status>();
		for (Status s : page(select(statuses, p), page)) {
			r.add(out(s));
		}
		return r;
	}

	Comment out(Comment m, boolean deep) {
		if (m == null) {
			return null;
		}
		Comment c = new Comment(m.id, out(m.user), m.text, deep ? out(m.status) : null, deep ? out(m.reply, false) : null);
		c.createdAt = m.createdAt;
		return c;
	}

	List<Comment> comments(Predicate<Comment> p, Paging page) {
		List<Comment> r = new ArrayList<Comment>();
		for (Comment m : page(select(comments, p), page)) {
			r.add(out(m, true));
		}
		return r;
	}

	List<DirectMessage> messages(Predicate<DirectMessage> p, Paging page) {
		List<DirectMessage> r = new ArrayList<DirectMessage>();
		for (DirectMessage m : page(select(messages, p), page)) {
			DirectMessage c = new DirectMessage(m.id, out(m.sender), out(m.recipient), m.text);
			c.createdAt = m.createdAt;
			r.add(c);
		}
		return r;
	}

	// ---- timelines

	public List<Status> getFriendsTimeline() throws WeiboException {
		return getFriendsTimeline(new Paging());
	}

	/** Own and followed users' statuses; reading the newest clears the unread status count. */
	public List<Status> getFriendsTimeline(Paging paging) throws WeiboException {
		User me = me();
		List<Status> r = statuses(s -> s.user == me || follows(me.id, s.user.id), paging);
		me.marks[0] = Math.max(me.marks[0], r.isEmpty() ? 0 : r.get(0).id);
		return r;
	}

	public List<Status> getUserTimeline() throws WeiboException {
		return getUserTimeline(new Paging());
	}

	public List<Status> getUserTimeline(Paging paging) throws WeiboException {
		User me = me();
		return statuses(s -> s.user == me, paging);
	}

	public List<Status> getUserTimelineById(long userId, Paging paging) throws WeiboException {
		me();
		User u = user(String.valueOf(userId));
		return statuses(s -> s.user == u, paging);
	}

	public List<Status> getUserTimelineByCount(String userId, String count) throws WeiboException {
		return getUserTimelineById(user(userId).id, new Paging(1, Integer.parseInt(count)));
	}

	public List<Status> getPublicTimeline() throws WeiboException {
		return statuses(s -> true, new Paging());
	}

	public List<Status> getTrendsTimeline(String topic) throws WeiboException {
		return statuses(s -> s.text.contains("#" + topic + "#"), new Paging());
	}

	static boolean names(String text, String name) {
		return Pattern.compile("@" + Pattern.quote(name) + "(?![\\p{L}\\p{N}_-])").matcher(text).find();
	}

	public List<Status> getMentions() throws WeiboException {
		return getMentions(new Paging());
	}

	public List<Status> getMentions(Paging paging) throws WeiboException {
		User me = me();
		return statuses(s -> names(s.text, me.screenName), paging);
	}

	// ---- favourites

	public List<Status> getFavorites() throws WeiboException {
		return getFavorites(1);
	}

	/** The user's favourites, the latest favoured first, 20 a page. */
	public List<Status> getFavorites(int page) throws WeiboException {
		User me = me();
		List<long[]> mine = select(favourites, f -> f[0] == me.id);
		Collections.reverse(mine);
		List<Status> r = new ArrayList<Status>();
		int from = (Math.max(page, 1) - 1) * 20;
		for (int i = from; i < mine.size() && i < from + 20; i++) {
			r.add(out(status(String.valueOf(mine.get(i)[1]))));
		}
		return r;
	}

	public Status createFavorite(long id) throws WeiboException {
		synchronized (Weibo.class) {
			User me = me();
			Status s = status(String.valueOf(id));
			if (!has(favourites, me.id, id)) {
				favourites.add(new long[] { me.id, id, nextId() });
			}
			return out(s);
		}
	}

	public Status destroyFavorite(long id) throws WeiboException {
		User me = me();
		Status s = status(String.valueOf(id));
		favourites.removeAll(select(favourites, f -> f[0] == me.id && f[1] == id));
		return out(s);
	}

	// ---- posting

	Status post(User me, String text) throws WeiboException {
		if (text.length() > 0 && !select(statuses, s -> s.user == me && s.text.equals(text)).isEmpty()) {
			throw new WeiboException(40025, "repeated text");
		}
		Status s = new Status(nextId(), me, text);
		statuses.add(s);
		return s;
	}

	public Status updateStatus(String text) throws WeiboException {
		synchronized (Weibo.class) {
			return out(post(me(), text));
		}
	}

	/** The text comes URL-encoded (as WriteBlog sends it); the picture is copied into DIR. */
	public Status uploadStatus(String text, File picture) throws WeiboException {
		synchronized (Weibo.class) {
			User me = me();
			Status s = post(me, URLDecoder.decode(text, StandardCharsets.UTF_8));
			String name = picture.getName();
			File copy = new File(DIR, "pic-" + s.id + name.substring(Math.max(name.lastIndexOf('.'), 0)));
			try {
				DIR.mkdirs();
				Files.copy(picture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				statuses.remove(s);
				throw new WeiboException(40045, "unreadable picture: " + e);
			}
			s.thumbnail = s.middle = s.original = copy.toURI().toString();
			return out(s);
		}
	}

	/** A new status carrying the reposted one (its first original when that is a repost too). */
	public Status repost(String id, String text) throws WeiboException {
		synchronized (Weibo.class) {
			User me = me();
			Status target = status(id);
			Status s = post(me, text == null ? "" : text);
			s.repostOf = target;
			s.retweeted = target.retweeted != null ? target.retweeted : target;
			return out(s);
		}
	}

	public Status destroyStatus(long id) throws WeiboException {
		User me = me();
		Status s = status(String.valueOf(id));
		if (s.user != me) {
			throw new WeiboException(40015, "not your status");
		}
		statuses.remove(s);
		comments.removeAll(select(comments, c -> c.status == s));
		favourites.removeAll(select(favourites, f -> f[1] == id));
		return out(s);
	}

	/** Comments and reposts of each status of the comma-separated ids (unknown ids are left out). */
	public List<Count> getCounts(String ids) throws WeiboException {
		List<Count> r = new ArrayList<Count>();
		for (String id : ids.split(",")) {
			for (Status s : select(statuses, t -> String.valueOf(t.id).equals(id.trim()))) {
				Count c = new Count();
				c.id = s.id;
				c.comments = select(comments, m -> m.status == s).size();
				c.rt = select(statuses, t -> t.repostOf == s).size();
				r.add(c);
			}
		}
		return r;
	}

	// ---- comments

	/** Comments on the status; cid (may be null) names the comment replied to. */
	public Comment updateComment(String text, String id, String cid) throws WeiboException {
		synchronized (Weibo.class) {
			User me = me();
			Status s = status(id);
			Comment reply = null;
			if (cid != null) {
				List<Comment> l = select(comments, c -> String.valueOf(c.id).equals(cid));
				if (l.isEmpty()) {
					throw new WeiboException(40010, "no such comment: " + cid);
				}
				reply = l.get(0);
			}
			if (!select(comments, c -> c.user == me && c.status == s && c.text.equals(text)).isEmpty()) {
				throw new WeiboException(40025, "repeated text");
			}
			Comment c = new Comment(nextId(), me, text, s, reply);
			comments.add(c);
			return out(c, true);
		}
	}

	public Comment destroyComment(long id) throws WeiboException {
		User me = me();
		List<Comment> l = select(comments, c -> c.id == id);
		if (l.isEmpty()) {
			throw new WeiboException(40010, "no such comment: " + id);
		}
		if (l.get(0).user != me) {
			throw new WeiboException(40015, "not your comment");
		}
		comments.remove(l.get(0));
		return out(l.get(0), true);
	}

	/** The comments of a status, newest first, 20 a page (page 1 first). */
	public List<Comment> getCommentsPage(String id, long page) throws WeiboException {
		me();
		Status s = status(id);
		return comments(c -> c.status == s, new Paging((int) page, 20));
	}

	static boolean toMe(Comment c, User me) {
		return c.user != me && (c.status.user == me || c.reply != null && c.reply.user == me);
	}

	public List<Comment> getCommentsByMe() throws WeiboException {
		User me = me();
		return comments(c -> c.user == me, new Paging());
	}

	/** Comments of others on my statuses or replying to my comments. */
	public List<Comment> getCommentsToMe() throws WeiboException {
		User me = me();
		return comments(c -> toMe(c, me), new Paging());
	}

	public List<Comment> getCommentsTimeline() throws WeiboException {
		return getCommentsTimeline(new Paging());
	}

	/** Comments by me and to me. */
	public List<Comment> getCommentsTimeline(Paging paging) throws WeiboException {
		User me = me();
		return comments(c -> c.user == me || toMe(c, me), paging);
	}

	// ---- direct messages

	public List<DirectMessage> getDirectMessages() throws WeiboException {
		return getDirectMessages(new Paging());
	}

	public List<DirectMessage> getDirectMessages(Paging paging) throws WeiboException {
		User me = me();
		return messages(m -> m.recipient == me && !m.goneForRecipient, paging);
	}

	public List<DirectMessage> getSentDirectMessages() throws WeiboException {
		return getSentDirectMessages(new Paging());
	}

	public List<DirectMessage> getSentDirectMessages(Paging paging) throws WeiboException {
		User me = me();
		return messages(m -> m.sender == me && !m.goneForSender, paging);
	}

	public DirectMessage sendDirectMessage(String screenName, String text) throws WeiboException {
		User to = byName(screenName);
		if (to == null) {
			throw new WeiboException(40023, "no such user: " + screenName);
		}
		return sendDirectMessageById(to.id, text);
	}

	public DirectMessage sendDirectMessageById(long userId, String text) throws WeiboException {
		User me = me(), to = user(String.valueOf(userId));
		if (!follows(to.id, me.id)) {
			throw new WeiboException(40017, "can't send direct message to user who is not your follower");
		}
		DirectMessage m = new DirectMessage(nextId(), me, to, text);
		messages.add(m);
		return messages(d -> d == m, new Paging()).get(0);
	}

	/** Removes the message from my side (inbox or sent box). */
	public DirectMessage destroyDirectMessage(long id) throws WeiboException {
		User me = me();
		for (DirectMessage m : messages) {
			if (m.id == id && (m.sender == me && !m.goneForSender || m.recipient == me && !m.goneForRecipient)) {
				DirectMessage r = messages(d -> d == m, new Paging()).get(0);
				m.goneForSender |= m.sender == me;
				m.goneForRecipient |= m.recipient == me;
				return r;
			}
		}
		throw new WeiboException(40010, "no such message: " + id);
	}

	// ---- users

	public User showUser(String idOrName) throws WeiboException {
		return out(user(idOrName));
	}

	/** The name comes URL-encoded (as UserInfo sends it). */
	public User showUserName(String screenName) throws WeiboException {
		return out(user(URLDecoder.decode(screenName, StandardCharsets.UTF_8)));
	}

	/** Whether user a follows user b. */
	public boolean existsFriendship(String a, String b) throws WeiboException {
		return follows(user(a).id, user(b).id);
	}

	public User createFriendship(String userId) throws WeiboException {
		synchronized (Weibo.class) {
			User me = me(), u = user(userId);
			if (follows(me.id, u.id)) {
				throw new WeiboException(40303, "already following " + u.screenName);
			}
			follows.add(new long[] { me.id, u.id, nextId() });
			return out(u);
		}
	}

	public User destroyFriendship(String userId) throws WeiboException {
		User me = me(), u = user(userId);
		follows.removeAll(select(follows, f -> f[0] == me.id && f[1] == u.id));
		return out(u);
	}

	/** The page of users at the cursor (paging's page: -1 or 0 = start) and the next cursor (0 = end). */
	UserWapper users(List<long[]> list, int side, Paging p) throws WeiboException {
		me();
		Collections.reverse(list);
		int count = p.count > 0 ? p.count : 20, from = Math.min(Math.max(p.page, 0), list.size());
		List<User> r = new ArrayList<User>();
		for (long[] f : list.subList(from, Math.min(from + count, list.size()))) {
			r.add(out(user(String.valueOf(f[side]))));
		}
		return new UserWapper(r, from + count < list.size() ? from + count : 0);
	}

	/** Whom the user follows, the latest first. */
	public UserWapper getFriendsStatusesByPage(long userId, Paging paging) throws WeiboException {
		return users(select(follows, f -> f[0] == userId), 1, paging);
	}

	/** Who follows the user, the latest first. */
	public UserWapper getFollowersStatusesByPage(long userId, Paging paging) throws WeiboException {
		return users(select(follows, f -> f[1] == userId), 0, paging);
	}

	public List<User> getFriendsStatusesbyCount(String count) throws WeiboException {
		return getFriendsStatusesByPage(me().id, new Paging(0, Integer.parseInt(count))).getUsers();
	}

	List<User> mostFollowed(Predicate<User> p) throws WeiboException {
		List<User> r = outUsers(select(users, p));
		Collections.sort(r, (a, b) -> b.followersCount - a.followersCount);
		return new ArrayList<User>(r.subList(0, Math.min(20, r.size())));
	}

	/** The users with most followers (the store has no categories, so category is not used). */
	public List<User> getHotUsers(String category) throws WeiboException {
		User me = me();
		return mostFollowed(u -> u != me);
	}

	/** Users I do not follow yet, most followed first. */
	public List<User> getSuggestionUsers() throws WeiboException {
		User me = me();
		return mostFollowed(u -> u != me && !follows(me.id, u.id));
	}

	/** Changes the given fields (null = keep); the name is the screen name too. */
	public User updateProfile(String name, String gender, String location, String description, String url)
			throws WeiboException {
		synchronized (Weibo.class) {
			User me = me();
			if (name != null) {
				User other = byName(name);
				if (other != null && other != me) {
					throw new WeiboException(40013, "name already used: " + name);
				}
				me.name = me.screenName = mUserSpName = name;
			}
			me.gender = gender != null ? gender : me.gender;
			me.location = location != null ? location : me.location;
			me.description = description != null ? description : me.description;
			me.url = url != null ? url : me.url;
			return out(me);
		}
	}

	/** The picture becomes the avatar (copied into DIR under a new name, so it has a new URL). */
	public User updateProfileImage(File image) throws WeiboException {
		User me = me();
		if (!image.canRead()) {
			throw new WeiboException(40045, "unreadable picture: " + image);
		}
		me.profileImageUrl = avatar(me.id, image);
		return out(me);
	}

	// ---- topics

	/** The topics the user follows. */
	public Trends getTrends(long userId) throws WeiboException {
		return new Trends(select(topics, t -> t.userId == userId).toArray(new Trend[0]));
	}

	/** One Trends of the 10 topics (#name#) most used in statuses; ids are my follows of them or 0. */
	public List<Trends> getTrends() throws WeiboException {
		Map<String, Integer> n = new HashMap<String, Integer>();
		for (Status s : statuses) {
			Matcher m = Pattern.compile("#([^#]+)#").matcher(s.text);
			while (m.find()) {
				n.put(m.group(1), n.containsKey(m.group(1)) ? n.get(m.group(1)) + 1 : 1);
			}
		}
		List<String> names = new ArrayList<String>(n.keySet());
		Collections.sort(names, (a, b) -> n.get(b) - n.get(a) != 0 ? n.get(b) - n.get(a) : a.compareTo(b));
		User v = viewer();
		List<Trend> r = new ArrayList<Trend>();
		for (String name : names.subList(0, Math.min(10, names.size()))) {
			List<Trend> mine = select(topics, t -> v != null && t.userId == v.id && t.name.equals(name));
			r.add(new Trend(mine.isEmpty() ? 0 : mine.get(0).id, 0, name));
		}
		List<Trends> l = new ArrayList<Trends>();
		l.add(new Trends(r.toArray(new Trend[0])));
		return l;
	}

	/** Follows the topic; returns the id of the follow. */
	public long addFocusTrend(String name) throws WeiboException {
		synchronized (Weibo.class) {
			User me = me();
			if (!select(topics, t -> t.userId == me.id && t.name.equals(name)).isEmpty()) {
				throw new WeiboException(40028, "topic already followed: " + name);
			}
			Trend t = new Trend(nextId(), me.id, name);
			topics.add(t);
			return t.id;
		}
	}

	public void DestoryFocusTrend(long id) throws WeiboException {
		User me = me();
		if (!topics.removeAll(select(topics, t -> t.id == id && t.userId == me.id))) {
			throw new WeiboException(40010, "no such topic follow: " + id);
		}
	}

	// ---- unread counts

	/** What came for me since the last reset of each kind (statuses: since my last friends timeline). */
	public Count getUnreadCount() throws WeiboException {
		User me = me();
		long[] k = me.marks;
		Count c = new Count();
		c.status = select(statuses, s -> s.id > k[0] && s.user != me && follows(me.id, s.user.id)).size();
		c.comments = select(comments, m -> m.id > k[1] && toMe(m, me)).size();
		c.mentions = select(statuses, s -> s.id > k[2] && names(s.text, me.screenName)).size();
		c.dm = select(messages, m -> m.id > k[3] && m.recipient == me && !m.goneForRecipient).size();
		c.followers = select(follows, f -> f[2] > k[4] && f[1] == me.id).size();
		return c;
	}

	/** type 1 comments, 2 mentions, 3 direct messages, 4 followers (0 statuses); no-op when signed out. */
	public void resetCount(int type) {
		User me = viewer();
		if (me != null) {
			me.marks[type] = seq;
		}
	}

	// ---- files

	/** Copies the picture (or writes a 16x16 PNG coloured by the id) into DIR; returns its file: URL. */
	static String avatar(long id, File picture) {
		File f = new File(DIR, "avatar-" + id + (picture == null ? "" : "-" + nextId()) + ".png");
		try {
			DIR.mkdirs();
			if (picture != null) {
				Files.copy(picture.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return f.toURI().toString();
			}
			byte[] raw = new byte[16 * 49];
			for (int i = 0; i < raw.length; i++) {
				int x = i % 49;
				raw[i] = (byte) (x == 0 ? 0 : (id * (x % 3 == 1 ? 67 : x % 3 == 2 ? 131 : 197)) % 200 + 40);
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream d = new DeflaterOutputStream(z);
			d.write(raw);
			d.close();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
			out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f.toURI().toString();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
