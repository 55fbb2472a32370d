/*
 * Holds the login session and lists that several screens share as static fields, and sets up the
 * image loader and the chat SDK once per process. The session fields start at their logged-out
 * values ("" and -1) until LoginActivity fills them from the login response. The list fields start
 * as empty lists and screens replace or refill them. The Activity fields start null, and
 * ChatActivity stores itself in chatActivity.
 */
package cn.evnerex.com.midan;

import android.app.Activity;

import cn.evnerex.com.midan.data.ChatMember;
import cn.evnerex.com.midan.data.Contact;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.data.ZanUser;
import cn.evnerex.com.midan.utils.Constants;
import cn.evnerex.com.midan.utils.GroupInfo;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velvodex.androidutils.BaseApp;
import com.velvodex.androidutils.debug.DebugUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用入口：保存登录会话与各页面共用的数据
 */
public class MiDanApp extends BaseApp {
	/** 登录用户id，未登录时为空串 */
	public static String uid = "";
	/** 用户类型，2为主播，未登录为-1 */
	public static int userType = -1;
	/** 1为一级代理，0为不可发布广场，未登录为-1 */
	public static int isLevelOne = -1;
	/** 环信id */
	public static String hxid = "";
	/**
	 * ChatActivity shows its new-comment marker in onResume while this is true; it starts false.
	 */
	public static boolean hasNew = false;

	public static ArrayList<Zan> zanList = new ArrayList<Zan>();
	public static ArrayList<ZanUser> zanUserList = new ArrayList<ZanUser>();
	public static ArrayList<ZanUser> zanUserSelectList = new ArrayList<ZanUser>();
	public static ArrayList<Group> inviteGroupList = new ArrayList<Group>();
	public static ArrayList<Contact> contactSelectList = new ArrayList<Contact>();
	/**
	 * ChatActivity.openGroupChat replaces this with the tapped group's members (or an empty list)
	 * just before opening TalkActivity, so it is never left null by that path.
	 */
	public static ArrayList<ChatMember> chatMemberList = new ArrayList<ChatMember>();
	public static GroupInfo group;
	/** 群组id -> 该群成员中已有的单聊会话数 */
	public static Map<String, Integer> singleNumber = new HashMap<String, Integer>();

	/**
	 * All start null; ChatActivity assigns chatActivity in its onCreate.
	 */
	public static Activity squareActivity;
	public static Activity accountActivity;
	public static Activity groupActivity;
	public static Activity liveActivity;
	public static Activity chatActivity;

	@Override
	public void onCreate() {
		super.onCreate();

		// ImageLoader is a singleton, so it is configured once here with defaults bound to the
		// application context.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// The chat client is set up with default options before any screen calls EMClient, such as
		// the login in LoginActivity or the listeners in ChatActivity.
		EMClient.getInstance().init(this, new EMOptions());
	}

	@Override
	public void setupDebug() {
		DebugUtils.isDebug(true);
	}

	@Override
	public void createDir() {
		// mkdirs also creates missing parent folders, and it returns false without error when the
		// folder already exists.
		new File(Constants.EXTERNAL_STORAGE_PATH).mkdirs();
		new File(Constants.SAVED_IMAGE_PATH).mkdirs();
	}
}
