/*
 * Mutable pair of id and name for one video category, with a getter and a setter for each.
 */
package cn.evnerex.com.midan.bean;

/**
 * 视频分类(type_list), id 为 -1 表示全部
 */
public class VideoType {
    private int id; //分类id
    private String name; //分类名称

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
