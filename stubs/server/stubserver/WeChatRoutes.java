/*
 * Answers the two OAuth calls from the seeded wechat table; unlike the real service, it ignores
 * appid, secret, grant_type and lang, and this code gives issued access tokens no expiry despite
 * the expires_in of 7200 seconds.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

/**
 * Stand-in for the WeChat sign-in service's OAuth endpoints (https://api.weixin.qq.com/sns/...), answered for
 * the seeded accounts (table wechat). The WeChat SDK stand-in hands out the code "CODE_" + openid.
 * GET /sns/oauth2/access_token?appid&secret&code&grant_type -> {access_token, expires_in, refresh_token,
 * openid, scope, unionid} or {errcode, errmsg}; GET /sns/userinfo?access_token&openid&lang -> the profile.
 */
public class WeChatRoutes implements Route {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void register(StubServer s) {
		WeChatRoutes r = new WeChatRoutes();
		s.path("/sns/oauth2/access_token", r);
		s.path("/sns/userinfo", r);
	}

	public Reply handle(Req r) {
		if (r.path.equals("/sns/userinfo")) {
			return userInfo(r);
		}
		return accessToken(r);
	}

	private Reply accessToken(Req r) {
		String code = r.get("code");
		JsonObject account = code.startsWith("CODE_") ? r.db.first(Db.WECHAT, "openid", code.substring(5)) : null;
		if (account == null) {
			return error(40029, "invalid code");
		}
		String token = randomHex();
		r.db.wechatTokens.put(token, Db.s(account, "openid"));
		JsonObject o = new JsonObject();
		o.addProperty("access_token", token);
		o.addProperty("expires_in", 7200);
		o.addProperty("refresh_token", randomHex());
		o.addProperty("openid", Db.s(account, "openid"));
		o.addProperty("scope", "snsapi_userinfo");
		o.addProperty("unionid", Db.s(account, "unionid"));
		return Reply.json(o);
	}

	private Reply userInfo(Req r) {
		String openid = r.db.wechatTokens.get(r.get("access_token"));
		if (openid == null || !openid.equals(r.get("openid"))) {
			return error(40001, "invalid credential, access_token is invalid or not latest");
		}
		JsonObject account = r.db.first(Db.WECHAT, "openid", openid);
		JsonObject o = new JsonObject();
		o.addProperty("openid", openid);
		o.addProperty("nickname", Db.s(account, "nickname"));
		o.addProperty("headimgurl", Db.s(account, "headimgurl"));
		o.add("privilege", new JsonArray());
		o.addProperty("unionid", Db.s(account, "unionid"));
		return Reply.json(o);
	}

	private static Reply error(int code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("errcode", code);
		o.addProperty("errmsg", msg);
		return Reply.json(o);
	}

	private static String randomHex() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
