package com.talsavel.live;

/**
 * 本包用到的资源，指向应用的资源。
 */
public final class R {
    public static final class layout {
        public static final int fragment_main = cn.evnerex.com.midan.R.layout.fragment_main;
    }

    public static final class id {
        public static final int cameraView = cn.evnerex.com.midan.R.id.cameraView;
    }

    public static final class drawable {
        public static final int zanting = cn.evnerex.com.midan.R.drawable.zanting;
        public static final int kaishi = cn.evnerex.com.midan.R.drawable.kaishi;
        public static final int pause = cn.evnerex.com.midan.R.drawable.pause;
    }
}
