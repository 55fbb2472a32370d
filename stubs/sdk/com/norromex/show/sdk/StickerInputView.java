/*
 * Stand-in for the third-party sticker SDK (com.norromex.show.sdk), StickerInputView: the
 * emoji panel of an input bar. The view in the layout only holds the panel; the panel itself is
 * the PopupWindow `d`, shown at the bottom of the root view (which gets that much bottom
 * padding while it shows, so the input bar stays above it). The panel's content holds a tab row
 * (id R.id.emoticons_tab) and one page per tab; a(view, "TAG_EMOJI") selects the emoji page, a
 * small grid of emoji characters: a tap types the emoji into the StickerEditText at its cursor,
 * the last cell deletes the character before the cursor. Member names `d` and `a` are the ones
 * the app reaches by name (field, and reflection).
 */
package com.norromex.show.sdk;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norromex.show.core.StickerInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class StickerInputView extends View {

    public interface StickerInputListener {
        void didSelectSticker(StickerInfo info);
    }

    public static final String TAG_EMOJI = "TAG_EMOJI";

    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60E, 0x1F60D, 0x1F618, 0x1F642, 0x1F914, 0x1F610,
            0x1F62D, 0x1F621, 0x1F44D, 0x1F44F, 0x1F64F, 0x1F339, 0x2764,
    };
    private static final String DELETE = "\u232B";

    /** The panel. */
    public final PopupWindow d;

    private final LinearLayout tabRow;
    private final LinearLayout pageHolder;
    private final Map<String, View> pages = new LinkedHashMap<String, View>();
    private final Map<String, TextView> tabs = new LinkedHashMap<String, TextView>();
    private final int panelHeight;
    private View rootView;
    private int rootPaddingBottom;
    private StickerEditText editText;
    private StickerButton stickerButton;
    private StickerInputListener listener;

    public StickerInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        panelHeight = dp(220);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));

        tabRow = new LinearLayout(context);
        tabRow.setId(cn.evnerex.com.midan.R.id.emoticons_tab);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(tabRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        pageHolder = new LinearLayout(context);
        pageHolder.setOrientation(LinearLayout.VERTICAL);
        content.addView(pageHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        addPage(TAG_EMOJI, "表情", makeEmojiPage(context));

        d = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, panelHeight, false);
        d.setOutsideTouchable(false);
        d.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                restoreRootPadding();
            }
        });
        a(this, TAG_EMOJI);
    }

    /** Selects the page with the given tag (e.g. "TAG_EMOJI"); an unknown tag changes nothing. */
    public static void a(StickerInputView view, String tag) {
        if (!view.pages.containsKey(tag)) {
            return;
        }
        for (Map.Entry<String, View> e : view.pages.entrySet()) {
            boolean on = e.getKey().equals(tag);
            e.getValue().setVisibility(on ? VISIBLE : GONE);
            view.tabs.get(e.getKey()).setBackgroundColor(on ? Color.WHITE : Color.TRANSPARENT);
        }
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setStickerEditText(StickerEditText editText) {
        this.editText = editText;
    }

    public void setStickerButton(StickerButton button) {
        this.stickerButton = button;
    }

    public void setStickerInputListener(StickerInputListener listener) {
        this.listener = listener;
    }

    public boolean isPopup() {
        return d.isShowing();
    }

    /** Shows the panel in place of the soft keyboard. */
    public void popup() {
        if (d.isShowing()) {
            return;
        }
        View anchor = rootView != null ? rootView : getRootView();
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
        if (rootView != null) {
            rootPaddingBottom = rootView.getPaddingBottom();
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                    rootView.getPaddingRight(), rootPaddingBottom + panelHeight);
        }
        d.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        if (d.isShowing()) {
            d.dismiss();
        }
        restoreRootPadding();
    }

    private void restoreRootPadding() {
        if (rootView != null && rootView.getPaddingBottom() != rootPaddingBottom) {
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                    rootView.getPaddingRight(), rootPaddingBottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes no room in the layout unless given an exact size.
        setMeasuredDimension(exactOrZero(widthMeasureSpec), exactOrZero(heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        dismiss();
        super.onDetachedFromWindow();
    }

    private static int exactOrZero(int spec) {
        return MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(spec) : 0;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void addPage(final String tag, String title, View page) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextColor(Color.DKGRAY);
        tab.setPadding(dp(16), 0, dp(16), 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                a(StickerInputView.this, tag);
            }
        });
        tabRow.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pageHolder.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tabs.put(tag, tab);
        pages.put(tag, page);
    }

    private View makeEmojiPage(final Context context) {
        final String[] cells = new String[EMOJI.length + 1];
        for (int i = 0; i < EMOJI.length; i++) {
            cells[i] = new String(Character.toChars(EMOJI[i]));
        }
        cells[EMOJI.length] = DELETE;

        GridView grid = new GridView(context);
        grid.setNumColumns(8);
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cells.length;
            }

            @Override
            public Object getItem(int position) {
                return cells[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                tv.setText(cells[position]);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                tv.setTextColor(Color.DKGRAY);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
                return tv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == cells.length - 1) {
                    deleteBeforeCursor();
                } else {
                    insert(cells[position]);
                }
            }
        });
        return grid;
    }

    private void insert(String emoji) {
        if (editText == null) {
            return;
        }
        Editable text = editText.getText();
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        if (editText.getSelectionStart() < 0) {
            start = end = text.length();
        }
        text.replace(start, end, emoji);
    }

    private void deleteBeforeCursor() {
        if (editText == null) {
            return;
        }
        Editable text = editText.getText();
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (end < 0) {
            start = end = text.length();
        }
        if (start < end) {
            text.delete(start, end);
        } else if (end > 0) {
            int from = end - 1;
            if (from > 0 && Character.isLowSurrogate(text.charAt(from))
                    && Character.isHighSurrogate(text.charAt(from - 1))) {
                from--;
            }
            text.delete(from, end);
        }
    }
}
