/*
 * Plain holder for WeChat user profile fields, all kept as strings.
 */
package cn.evnerex.com.midan.bean.wxbean;

public class WXUserInfo {
    public String headimgurl;//微信头像
    public String nickname;//微信昵称
    public String openid;//授权用户唯一标识
    public String sex;
    public String unionid;
}
