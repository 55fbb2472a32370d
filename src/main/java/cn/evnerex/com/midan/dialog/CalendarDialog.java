/*
 * Lets the user pick a date and time and hands the choice back as text. The caller first calls
 * setInitDateAndListner to supply the starting date, an optional title and the callback. initViews
 * then builds the date and time pickers and seeds them through initDate. Both pickers feed one
 * handler, onDateChanged, which rebuilds the "yyyy-MM-dd HH:mm" string in the shared initDate
 * field and shows it. The commit button passes that field to the listener, and every button
 * dismisses the dialog.
 */
package cn.evnerex.com.midan.dialog;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.interfaces.ResponseListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日历选择 Dialog
 */
public class CalendarDialog extends BaseDialogFragment implements View.OnClickListener, TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener {

    private DatePicker datePicker;

    private TimePicker timePicker;

    //当前选择的日期
    private String initDate;

    //日期选择回调
    private ResponseListener<String> listener;

    private TextView timeTv;

    /**
     * Format used both for the default value and for each rebuilt selection, e.g. 2020-03-05
     * 09:07.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private String title;

    @Override
    protected void initViews() {
        v = inflater.inflate(R.layout.dialog_datechoise, null);
        datePicker = (DatePicker) v.findViewById(R.id.datePicker);
        v.findViewById(R.id.cancle).setOnClickListener(this);
        v.findViewById(R.id.commit).setOnClickListener(this);
        timeTv = (TextView) v.findViewById(R.id.time);
        timePicker = (TimePicker) v.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        // This listener sends every time change into onDateChanged, so date and time always end up
        // in one string.
        timePicker.setOnTimeChangedListener(this);
        if (title!=null){
            ((TextView)v.findViewById(R.id.title)).setText(title);
        }
        // Runs only after both pickers are found, because initDate writes into them.
        initDate(datePicker,timePicker);
    }

    /**
     * 初始化日期
     */
    private void initDate(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        int year;
        int month;
        int day;
        // A non-empty initDate is read as year-month-day split on '-'. For example, "2020-03-05"
        // gives 2020, 2 and 5; the month is lowered by one because Calendar months count from 0.
        if (!initDate.equals("")){
            String[] dateStr = initDate.split("-");
            year = Integer.parseInt(dateStr[0]);
            month = Integer.parseInt(dateStr[1]) - 1;
            day  = Integer.parseInt(dateStr[2]);
        }else {
            // With an empty value the current moment becomes the starting text, so committing
            // without touching the pickers returns now.
            initDate = sdf.format(calendar.getTime());
            year = calendar.get(Calendar.YEAR);
            month= calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // Passing this as the listener routes date changes to onDateChanged.
        datePicker.init(year,month,day,this);
        // The time is always taken from the current clock, not from initDate.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    /**
     * Must be called before the dialog is shown, and initDate must not be null because initDate()
     * calls equals on it. Returns this so show can be chained.
     */
    public CalendarDialog setInitDateAndListner(String initDate, String title,ResponseListener<String> listener) {
        this.initDate = initDate;
        this.listener = listener;
        this.title = title;
        return this;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Reads all five values from the pickers rather than from the parameters, so onTimeChanged
        // can call this with placeholder arguments. Seconds stay at the current instant, but the
        // format drops them.
        calendar.set(datePicker.getYear(),datePicker.getMonth(),
                datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
        initDate = sdf.format(calendar.getTime());
        timeTv.setText(initDate);
    }

    @Override
    public void onClick(View v) {
        // Only commit reports the value; cancel and any other id just fall through to dismiss.
        switch (v.getId()){
            case R.id.commit:
                listener.response(initDate);
                break;
        }
        dismiss();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // The arguments are ignored, since onDateChanged reads the pickers directly.
        onDateChanged(null,0,0,0);
    }
}
