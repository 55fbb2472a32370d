/*
 * Plain holder for access-token reply fields; even expires_in stays a string.
 */
package cn.evnerex.com.midan.bean.wxbean;

public class AccessToken {

    public String access_token;
    public String expires_in;
    public String refresh_token;
    public String openid;
}
