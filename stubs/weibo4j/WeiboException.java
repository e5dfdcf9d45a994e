// Stand-in for the microblog service's Java client (weibo4j), in-process: a refusal of the service.
// The message starts with the service's code, e.g. "40025:repeated text".
package weibo4j;

public class WeiboException extends Exception {
	public WeiboException(int code, String text) {
		super(code + ":" + text);
	}
}
