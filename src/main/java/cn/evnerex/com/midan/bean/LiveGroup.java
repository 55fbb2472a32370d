/*
 * Holds a list of members along with a separate total count. MemberInfo is Parcelable so it can be
 * passed through a Bundle or Intent. writeToParcel and the Parcel constructor handle the same five
 * fields in the same order, and CREATOR uses that constructor to rebuild instances and to make
 * arrays.
 */
package cn.evnerex.com.midan.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 成员列表(sub_member_list, broad_cast_online, livegroup_check 返回的 data)
 */
public class LiveGroup {
    private ArrayList<MemberInfo> memberList; //成员
    private int totalCount; //成员总数

    public ArrayList<MemberInfo> getMemberList() {
        return memberList;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * 成员(也是粉丝列表 fansList 的元素)
     */
    public static class MemberInfo implements Parcelable {
        private String userid; //用户id
        private String uname; //昵称
        private String upic; //头像
        private ArrayList<String> levelList; //等级图标
        /**
         * Public and writable, unlike the other fields, and included in the parcel, so the
         * selection survives a round trip.
         */
        public boolean isSelect; //是否被选中(列表勾选状态)

        public String getUserid() {
            return userid;
        }

        public String getUname() {
            return uname;
        }

        public String getUpic() {
            return upic;
        }

        public ArrayList<String> getLevelList() {
            return levelList;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must stay in the same order as MemberInfo(Parcel): userid, uname, upic, levelList,
            // isSelect; changing one side alone misreads the fields.
            dest.writeString(userid);
            dest.writeString(uname);
            dest.writeString(upic);
            dest.writeStringList(levelList);
            // Stored as one byte, 1 or 0; on reading, any nonzero byte means true.
            dest.writeByte((byte) (isSelect ? 1 : 0));
        }

        public MemberInfo() {
        }

        protected MemberInfo(Parcel in) {
            userid = in.readString();
            uname = in.readString();
            upic = in.readString();
            // Pairs with writeStringList; a null list comes back as null.
            levelList = in.createStringArrayList();
            isSelect = in.readByte() != 0;
        }

        public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
            @Override
            public MemberInfo createFromParcel(Parcel source) {
                return new MemberInfo(source);
            }

            @Override
            public MemberInfo[] newArray(int size) {
                return new MemberInfo[size];
            }
        };
    }
}
