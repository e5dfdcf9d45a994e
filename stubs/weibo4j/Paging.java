// Stand-in for the microblog service's Java client (weibo4j), in-process: which page of a list.
// page is 1-based for timelines; for friends/followers it carries the cursor (-1 = first).
package weibo4j;

public class Paging {
	int page, count;
	long sinceId, maxId;

	public Paging() {
	}

	public Paging(int page) {
		this.page = page;
	}

	public Paging(int page, int count) {
		this.page = page;
		this.count = count;
	}

	public Paging(long sinceId) {
		this.sinceId = sinceId;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setSinceId(long sinceId) {
		this.sinceId = sinceId;
	}

	public void setMaxId(long maxId) {
		this.maxId = maxId;
	}
}
