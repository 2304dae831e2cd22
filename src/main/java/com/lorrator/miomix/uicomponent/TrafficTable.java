/*
 * Table of daily traffic from a list of packet logs, where each row is a date with the MB used
 * without and with the coupon. addRows walks the log from its last entry backwards, adds up to
 * n_days rows and can append a totals block. addTotalRows adds two window sums that are each
 * n_days long. addHeader adds the OFF/ON heading row, and every method returns the table for
 * chaining.
 */
package com.lorrator.miomix.uicomponent;

import android.content.Context;

import com.lorrator.miomix.R;
import com.lorrator.utils.MioponAPI;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class TrafficTable extends Table {
    /**
     * Month/day plus the weekday name in the default locale, used for daily rows. DATE_FORMAT
     * leaves out the weekday and is used for range headings.
     */
    private static final SimpleDateFormat DATE_FORMAT_W = new SimpleDateFormat("M/d (E)", Locale.getDefault());
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("M/d");

    public TrafficTable addHeader() {
        row().cell(null, 0)
             .cell("OFF", 3)
             .cell("ON", 3);
        return this;
    }

    public TrafficTable addRows(Context context, MioponAPI.HdQInfo hdo, int n_days, boolean withTotals) {
        return addRows(context, hdo.packetLog, n_days, withTotals);
    }

    public TrafficTable addRows(Context context, List<MioponAPI.PacketLog> packetLog, int n_days, boolean withTotals) {
        int total_without_coupon = 0;
        int total_with_coupon = 0;
        // Walks backwards from the last log entry, and checks the count only after adding a row.
        // n_days of 3 over 10 entries adds entries 9, 8 and 7, and n_days of 0 still adds one row.
        for (int i = packetLog.size() - 1; i >= 0; i--) {
            MioponAPI.PacketLog log = packetLog.get(i);

            Date date = log.getDate();
            String date_text = DATE_FORMAT_W.format(date);

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            // Sundays use style 5 for the date cell, and all other days use style 2.
            int dateStyle = (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ? 5 : 2;

            row().cell(date_text, dateStyle)
                 .cell(log.withoutCoupon + " MB", 1)
                 .cell(log.withCoupon + " MB", 4);

            total_with_coupon += log.withCoupon;
            total_without_coupon += log.withoutCoupon;

            n_days--;
            if (n_days <= 0)
                break;
        }

        if (withTotals) {
            row().cell(null, 0)
                 .cell("OFF", 3)
                 .cell("ON", 3);
            row().cell(context.getString(R.string._table_total), 2)
                 .cell(total_without_coupon + " MB", 1)
                 .cell(total_with_coupon + " MB", 4);
            // The grand-total row has two cells: the label and the sum of OFF plus ON.
            row().cell(context.getString(R.string._table_total_used), 4)
                 .cell((total_with_coupon + total_without_coupon) + " MB", 6);
        }
        return this;
    }

    public TrafficTable addTotalRows(MioponAPI.HdQInfo hdo, int n_days) {
        List<MioponAPI.PacketLog> packetLog = hdo.packetLog;

        int size = packetLog.size();
        // Needs n_days + 1 entries because the second window starts one entry earlier than the
        // first.
        if (size < n_days + 1)
            return this;

        for (int i = 0; i <= 1; i++) {
            // i = 0 sums the last n_days entries and i = 1 sums the same span one entry earlier.
            // With size 10 and n_days 7, that is entries 3..9, then 2..8.
            int first = size - n_days - i;
            int last = size - 1 - i;

            int total_without_coupon = 0;
            int total_with_coupon = 0;

            for (int j = first; j <= last; j++) {
                MioponAPI.PacketLog log = packetLog.get(j);
                total_without_coupon += log.withoutCoupon;
                total_with_coupon += log.withCoupon;
            }

            String heading = DATE_FORMAT.format(packetLog.get(first).getDate()) +
                             " 〜 " +
                             DATE_FORMAT.format(packetLog.get(last).getDate());
            row().cell(heading, 2)
                 .cell(total_without_coupon + " MB", 1)
                 .cell(total_with_coupon + " MB", 4);
        }

        return this;
    }
}
