/*
 * Plain record of a person: id, name and picture URL.
 */
package cn.evnerex.com.midan.data;

public class Master {
    public int id;
    public String uname;
    public String upic;
}
