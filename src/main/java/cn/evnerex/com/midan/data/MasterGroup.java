/*
 * Serializable group record with id, title, cover and a string personNum.
 */
package cn.evnerex.com.midan.data;

import java.io.Serializable;

public class MasterGroup implements Serializable{
    public int id;
    public String personNum;
    public String title;
    public String cover;
}
