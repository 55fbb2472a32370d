/*
 * Plain record with an integer id and three string fields: title, pic and link.
 */
package cn.evnerex.com.midan.data;

public class AD {
    public int id;
    public String title;
    public String pic;
    public String link;
}
