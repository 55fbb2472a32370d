/*
 * Offers camera, gallery or cancel and starts the chosen image source through IMGCrop. The static
 * instance is reused, and each getInstance sets or clears the target fragment before showing.
 * IMGCrop is called with that fragment when one is given and with the host activity otherwise.
 * Every button dismisses.
 */
package cn.evnerex.com.midan.dialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.IMGCrop;

/**
 * 图片的选择方式
 */
public class PictureWayDialog extends BaseDialogFragment implements View.OnClickListener {

    private static PictureWayDialog dialog;

    private Fragment fragment;

    @Override
    protected void initViews() {
        v = inflater.inflate(R.layout.dialog_choice_pictureway, null);
        v.findViewById(R.id.button_1).setOnClickListener(this);
        v.findViewById(R.id.button_2).setOnClickListener(this);
        v.findViewById(R.id.button_3).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_1: //拍照
                if (fragment != null){
                    IMGCrop.openCameraImage(fragment);
                }else {
                    IMGCrop.openCameraImage(getActivity());
                }
                break;
            case R.id.button_2: //相册
                if (fragment != null){
                    IMGCrop.openLocalImage(fragment);
                }else {
                    IMGCrop.openLocalImage(getActivity());
                }
                break;
            case R.id.button_3: //取消
                // Cancel does nothing but reach the shared dismiss.
                break;

        }
        dismiss();
    }


    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public static void getInstance(FragmentManager fragmentManager){
        if (dialog == null){
            dialog = new PictureWayDialog();
        }
        // Clears a fragment left from an earlier call, so this use goes to the activity.
        dialog.setFragment(null);
        dialog.show(fragmentManager, "");
    }

    public static void getInstance(FragmentManager fragmentManager, Fragment fragment){
        if (dialog == null){
            dialog = new PictureWayDialog();
        }
        dialog.setFragment(fragment);
        dialog.show(fragmentManager, "");
    }

}
