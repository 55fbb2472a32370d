package cn.evnerex.com.midan.utils;

/**
 * 请求参数相关的MD5工具
 */
public class MD5Utils {

    /**
     * 每个请求都带的参数 tic (与 PublicUtils.createTic() 相同)
     */
    public static String getTic() {
        return PublicUtils.createTic();
    }
}
