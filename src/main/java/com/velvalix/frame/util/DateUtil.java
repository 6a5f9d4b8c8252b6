package com.velvalix.frame.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 判断时间日期是否在 指定时间后
     * 例如 原日期 2017-01-12 14:11:12 传入日期 2017-01-11 14:00:00
     * 则返回true
     *
     * @param currentDate 当前时间日期：yyyy-MM-dd HH:mm:ss
     * @param checkDate   被判断时间日期 yyyy-MM-dd HH:mm:ss
     * @return 如果currentDate晚于checkDate或解析失败返回true，反之false
     */
    public static boolean isAfter(String currentDate, String checkDate) {
        // A new format per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = df.parse(checkDate);
            Date currentP = df.parse(currentDate);
            long currentTs = currentP.getTime();
            long checkTs = date.getTime();
            long delta = currentTs - checkTs;
            // Equal times give false; only a strictly later currentDate gives true.
            return delta > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only on a parse failure, so malformed or null input reads as "after".
        return true;
    }

}
