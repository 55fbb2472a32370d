/*
 * Pairs a list of chat groups with an integer totalCount.
 */
package cn.evnerex.com.midan.data;

import java.util.ArrayList;

public class ChatList {
    public ArrayList<ChatGroup> dataList;
    public int totalCount;
}
