/*
 * Plain group record whose personNum and num counts are strings.
 */
package cn.evnerex.com.midan.data;

public class InviteGroup {
        public int id;
        public String cover;
        public String title;
        public String personNum;
        public String num;
}
