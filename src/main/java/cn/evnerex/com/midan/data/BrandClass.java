package cn.evnerex.com.midan.data;

public class BrandClass {
    public int id; //品牌分类id
    public String name;// 分类名称
    /**
     * Nothing in this class enforces the fixed value.
     */
    public int type;// 固定值4
    public int flag;// 分类标识
    public String pic;// 分类图片
}
