/*
 * Serializable notice record. isSigned starts at 1, so a fresh instance reads as not signed.
 */
package cn.evnerex.com.midan.data;

import java.io.Serializable;

public class Notice implements Serializable{
    public int id;
    public String cuid;
    public int unSignNum;
    public String pubDate;
    public int isSigned =1;//是否签到0已签到1未签到
    public String content;
}
