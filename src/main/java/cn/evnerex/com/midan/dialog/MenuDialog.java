/*
 * Shows a list of strings and passes item clicks to a caller-supplied listener. getInstance reuses
 * one static instance, calls show and then sets items and listener on it. initViews builds an
 * ArrayAdapter from whatever items and listener the instance holds when it runs.
 */
package cn.evnerex.com.midan.dialog;

import android.support.v4.app.FragmentManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.evnerex.com.midan.R;

/**
 * 菜单选择
 */
public class MenuDialog extends BaseCenterDialogFragment {

    public static MenuDialog dialog;

    private ListView lv;

    private String[] items;

    private AdapterView.OnItemClickListener onClickListener;

    @Override
    protected void initViews() {
        // Writes through the static instance, which is this same object when it is shown through
        // getInstance.
        dialog.v = inflater.inflate(R.layout.dialog_menu, null);
        dialog.lv = (ListView) v.findViewById(R.id.lv);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                R.layout.simple_list_item, items);
        dialog.lv.setAdapter(adapter);
        dialog.lv.setOnItemClickListener(onClickListener);
    }

    public static MenuDialog getInstance(FragmentManager fragmentManager, String[] items
            , AdapterView.OnItemClickListener onClickListener){
        if (dialog == null){
            dialog = new MenuDialog();
        }
        dialog.show(fragmentManager, "");
        dialog.items = items;
        dialog.onClickListener = onClickListener;
        // Returns the shared instance to the caller.
        return dialog;
    }
}
