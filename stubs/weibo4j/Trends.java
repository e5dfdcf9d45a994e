// Stand-in for the microblog service's Java client (weibo4j), in-process: a list of topics.
package weibo4j;

public class Trends {
	private final Trend[] trends;

	Trends(Trend[] trends) {
		this.trends = trends;
	}

	public Trend[] getTrends() {
		return trends;
	}

	public int getTrendCount() {
		return trends.length;
	}
}
