package stubserver;

/**
 * Stand-in backend (replaces the app's server): a refused request, answered as {"ret":ret,"msg":message}.
 * ret 99 means a session problem (unknown or missing user), other values a plain failure.
 */
public class Fail extends Exception {
	public final int ret;

	public Fail(int ret, String msg) {
		super(msg);
		this.ret = ret;
	}

	public Fail(String msg) {
		this(0, msg);
	}
}
