/*
 * Shows a grid of chosen pictures that ends in an "add" tile. Tapping that tile opens
 * PictureWayDialog with this fragment as the target, and camera or album results arrive in
 * onActivityResult. There each result becomes a file path and is appended by type0PicChoise. The
 * add tile is kept at the end while the list holds fewer than six items.
 */
package cn.evnerex.com.midan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.GAdapter2;
import cn.evnerex.com.midan.bean.PictureChoise;
import cn.evnerex.com.midan.dialog.PictureWayDialog;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.utils.BitmapUtils;
import cn.evnerex.com.midan.utils.IMGCrop;

import java.util.ArrayList;
import java.util.List;

public class FTPFragment extends Basefragment {
    private GridView gridView;
    /**
     * A single placeholder item marked as the add tile; type0PicChoise assumes it is the last
     * element of data whenever it is present.
     */
    private PictureChoise addPic=new PictureChoise(true);
    private GAdapter2 gAdapter;
    private List<PictureChoise> data,copyData;
    @Override
    protected void findViewById() {
        v = inflater.inflate(R.layout.fragment_ftp, null);
        gridView= (GridView) v.findViewById(R.id.gv1);
    }

    @Override
    protected void initView() {
        data = new ArrayList<>();
        copyData = new ArrayList<>();
        data.add(addPic);
        gridView.setAdapter(gAdapter = new GAdapter2(context, data));
        gAdapter.setCloseListener(new ResponseListener<PictureChoise>() {
            @Override
            public void response(PictureChoise data) {
                if (data.isAdd()){
                    PictureWayDialog.getInstance(getFragmentManager(),FTPFragment.this);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result may arrive with a null Intent, because the photo is read from
        // IMGCrop.imageUriFromCamera, while an album result needs data.getData().
        if (resultCode == Activity.RESULT_OK && (data!=null || requestCode == IMGCrop.REQUEST_CAMERA)){
            switch (requestCode) {
                case IMGCrop.REQUEST_CAMERA://camera
                    type0PicChoise(BitmapUtils.getRealFilePath(context,IMGCrop.imageUriFromCamera));
                    break;
                case IMGCrop.REQUEST_ALBUM:
                    type0PicChoise(BitmapUtils.getRealFilePath(context,data.getData()));
                    break;
            }
        }
    }
    /**
     * Rebuilds the list around the new picture. For [p1, add], the copy drops the last item to
     * give [p1], then data becomes [p1, p2]; size 2 is under 6, so add is appended. With five
     * pictures, the new one makes six items and no add tile is appended, so no further picks are
     * offered.
     */
    private void type0PicChoise(String path){
        copyData.clear();
        copyData.addAll(data);
        copyData.remove(copyData.size()-1);
        data.clear();
        gAdapter.notifyDataSetChanged();
        data.addAll(copyData);
        data.add(new PictureChoise(path));
        if (data.size()<6){//这行代码一定要保留，否者说穿的列表无法在划到长度为6
            data.add(addPic);
        }
        gAdapter.notifyDataSetChanged();
    }
}
