// Stand-in for the microblog service's Java client (weibo4j), in-process: a topic (#name#).
// The id is the signed-in user's follow of the topic, 0 when not followed.
package weibo4j;

public class Trend {
	long id, userId;
	String name;

	Trend(long id, long userId, String name) {
		this.id = id;
		this.userId = userId;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getTrendId() {
		return id;
	}
}
