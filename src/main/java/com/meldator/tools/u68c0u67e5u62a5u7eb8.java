/*
 * Checks which days in a date range have a newspaper page: it counts the days between two dates,
 * builds each day's URL from a template, and counts each fetch that throws IOException as a
 * missing day. Dates use the pattern yyyy-MM/dd, which is also the form substituted into the
 * {date} placeholder.
 */
package com.meldator.tools;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class u68c0u67e5u62a5u7eb8
{

    public static void main(String[] args) throws ParseException
    {
        String url = "http://www.hszxnews.com/html/{date}/node_1.htm";
        String startDate = "2010-05/01", stopDate = "2011-04/20";
        Tools tools = new Tools();
        int cha = cha(startDate, stopDate);
        int sum = 0;
        // i runs from 0 to cha minus one, so the stop date itself is not fetched.
        for (int i = 0; i < cha; i++)
        {
            String now = nextDate(startDate, i);
            try
            {
                System.out.println(url.replace("{date}", now));
                tools.getContent(url.replace("{date}", now));
            }
            catch (IOException e)
            {
                System.out.println(now + ":没有" + "    ");
                sum++;
            }
        }
        System.out.println("共有" + cha + "天" + "       " + sum + "天没有报纸");

    }

    // 获取下一个日期
    public static String nextDate(String mDate, int days) throws ParseException
    {
        String newDate = "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM/dd");
        Date mDate2 = df.parse(mDate);
        Calendar cd = Calendar.getInstance();
        cd.setTime(mDate2);
        // Calendar rolls over month and year ends, so adding 1 to the last day of a month gives
        // the first day of the next month.
        cd.add(Calendar.DATE, days);
        Date time = cd.getTime();
        newDate = df.format(time);
        return newDate;
    }

    // 获取两个日期相差的天数
    public static int cha(String start, String stop) throws ParseException
    {
        int dates = 0;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM/dd");
        Date startDate = df.parse(start);
        Date stopDate = df.parse(stop);
        long a = stopDate.getTime() - startDate.getTime();
        // Whole days come from integer division of milliseconds; dates three days apart give
        // 259200000 ms, and dividing by 86400000 gives 3.
        dates = (int) (a / (24 * 60 * 60 * 1000));
        return dates;
    }
}
