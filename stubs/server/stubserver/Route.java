package stubserver;

/**
 * Stand-in backend (replaces the app's server, which cannot be had): one handler for one or more request paths.
 * A route class registers itself with {@link StubServer} from a static {@code register(StubServer)} method;
 * every class named {@code *Routes} in this package is found and registered at start.
 */
public interface Route {
	/** Answers one request. Throw {@link Fail} to answer {"ret":N,"msg":...}. Runs while holding the Db lock. */
	Reply handle(Req r) throws Exception;
}
