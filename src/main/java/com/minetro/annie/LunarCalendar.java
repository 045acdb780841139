/*
 * Converts between epoch times and lunar dates using two packed tables. A digit string is read by
 * leapInfo and toLunar to find each year's leap month. A letter string is read as runs of months
 * of 29 or 30 days. toDate turns a lunar year, month, day and leap flag into a month count, then
 * sums month lengths to get a java.util.Date. toLunar goes the other way, finding the month that
 * contains a day count and rebuilding the year and leap month. Results come back as untyped Object
 * arrays.
 */
package com.minetro.annie;

import java.util.Date;

public class LunarCalendar {
    /**
     * Takes one step per year after 1899. Each step adds 12 to month; when month reaches day, day
     * moves ahead by 29 plus the next digit and month gains one. Returns {month, day - month},
     * with the second value set to 0 when above 12. Examples: 1900 gives {1, 8}; 1899 gives {-11,
     * 0} because 20 exceeds 12. charAt throws once cycleIndex passes the end of the digit table.
     */
    static Object[] leapInfo(int year) {
        int LY = year - 1899;
        int month=-11;
        int day=9;
        int cycleIndex=0;
        for(int i=0; i<LY; i++) {
            month += 12;
            if (month >= day) {
                day += 29 + ("57607517660760766166166706706624761576166247607643751661667067066706706670".charAt(cycleIndex++) - '0');
                month += 1;
            }
        }
        day -= month; //leap month
        if(day > 12) day = 0;
        return new Object[]{month, day};
    }

    static Object[] toDate(int year, int month, int day, boolean isLeap) {
        Object[] info = leapInfo(year);
        int leapMonth = (int) info[1];
        // These two steps make month a 0-based slot in a year that counts the leap month. With
        // leap month 4: regular 4 becomes 3, leap 4 becomes 4, and regular 5 becomes 5.
        if(leapMonth != 0 && month > leapMonth) month++;
        if(!isLeap) month--;
        // Total months from the start of the letter table to the target month.
        int baseSkipped = (int) info[0] + month;
        int skipped = 0;
        int monthNumber = 0;
        int extraDay = 0;
        int foundExtraDay = -1;

        //constants
        String months = "GCFCBCHCHDHCHDHCHCBCFCJDFCJCQCQCJCFCBCHCHDHCBCDBCFCBCCBDFCBCFDBCCGCCBCQCJCFCBCHCHDHCHCBCFCBCCBDFCBCFDBCCBCFCBCJCCGCHCFCGCHCHCBCFCHCBCFCBCCBDFCBCFDBCCBCFCBDCBCHDHCHCBCHCHCBCHCHCBCFCJDFCBCFDBCCBCFCBDCBCHDHCHCBCFCJCBCFCJCBCFCJCBCCBCFDBCCBCFCBDCBCHDHCHDHCHCBCFCJCQCLCCBCBCCBCFCBDCBCHDHCHDHCHCBCFCJCQCQCJCFCBCHCHDHCHDHCBCDBCFCBCCBCBCCJCSCJCCGCHCHDHCHDHCBCDBCFCBCCBDFCBCFDJCFCBCJCCGCJCFCBCHCHCBCFCBCCBDFCBCCBDFCBCFDBCCBCFCBCHCHCBCHCFCGCHCHCBCFCHCBCFCBCCBDFCBCFDBCCBCFCBCHCHDHCHCBCHCHCGCFCHCBCFCBCCBDFCBCFDBCCBCFCBDCBCHDHCHCBCFCJCQCBCCLCBCCBCFDBCCBCFCBDCBCHDHCHCBCFCJDFCJCSCJCFDJCFCBCHCHDHCHDHCHCBCFCJCQCQCJCFCBCHCHDHCHDHCBCDBCFCBCCBCBCCBCCGCQCJCFCBCHCHDHCHDHCBCCBDFCBCCBDFCBCFDJCFCBCJCFCBCJCFCBCHCHCBCFCBCCBDFCBCCBDFCBCFDBCCBCFCBCHCHCBCHCHCBCHCHCBCFCHCBCFCBCCBDFCBCFDBCCBCFCBCHCHDHCHCGCCJCGCCJCBCFCBCCBDFCBCFDBCCBCFCBDCBCHDHCHCBCFCJCQCQCBCCBCFDBCCBCFCBDCBCHDHCHCBCFCJCBCCLCQCJCFDJCFCBCHCHDHCHDHCBCCBDFCBCCBCQCLCCBCJCFCBCHCHDHCBCEHCBCCBDFCBCCBCJCFCBCJCCGCJCFCBCHCHDHCHCBCFCBCCBDFCBCCBDFCBCFDJCF";
        int l = months.length();

        //搜索
        //letters below 'F' give a run of months of equal length;
        //from 'F' on, (letter - 'D') single months of alternating length
        for(int i=0; i<l && foundExtraDay<0; i++) {
            // For example, 'C' gives one run of 2 months with the same length, while 'H' gives 4
            // single months whose lengths alternate.
            int runLength = months.charAt(i) - 'A';
            int runs;
            if(runLength < 5) {
                runs = 1;
            } else {
                runs = runLength - 3;
                runLength = 1;
            }
            for(int r=0; r<runs && foundExtraDay<0; r++) {
                // Each run flips the length bit, so the first month counted has 30 days and all
                // months within one run share a length.
                extraDay ^= 1;
                for(int m=0; m<runLength && foundExtraDay<0; m++) {
                    // Stops at the target month and records its length bit, while skipped holds
                    // the days of all earlier months. If the table ends first, foundExtraDay stays
                    // -1 and the returned length is 28.
                    if(monthNumber >= baseSkipped) {
                        foundExtraDay = extraDay;
                    } else {
                        monthNumber++;
                        skipped += extraDay + 29;
                    }
                }
            }
        }
        // Days times 86400000 ms, less a fixed constant, gives epoch milliseconds. Returns {Date,
        // days in that month, leap month}.
        return new Object[]{new Date((skipped+day-1)*86400000L-2208988800000L), foundExtraDay+29, info[1]};
    }

    /**
     * dayIndex counts whole days from the same zero point toDate uses, since it adds the constant
     * that toDate subtracts. Unboxing a null utcTime throws NullPointerException.
     */
    static Object[] toLunar(Long utcTime) {
        int foundExtraDay = -1;
        int dayIndex = (int)((utcTime+2208988800000L)/86400000L);
        //constants
        String months = "GCFCBCHCHDHCHDHCHCBCFCJDFCJCQCQCJCFCBCHCHDHCBCDBCFCBCCBDFCBCFDBCCGCCBCQCJCFCBCHCHDHCHCBCFCBCCBDFCBCFDBCCBCFCBCJCCGCHCFCGCHCHCBCFCHCBCFCBCCBDFCBCFDBCCBCFCBDCBCHDHCHCBCHCHCBCHCHCBCFCJDFCBCFDBCCBCFCBDCBCHDHCHCBCFCJCBCFCJCBCFCJCBCCBCFDBCCBCFCBDCBCHDHCHDHCHCBCFCJCQCLCCBCBCCBCFCBDCBCHDHCHDHCHCBCFCJCQCQCJCFCBCHCHDHCHDHCBCDBCFCBCCBCBCCJCSCJCCGCHCHDHCHDHCBCDBCFCBCCBDFCBCFDJCFCBCJCCGCJCFCBCHCHCBCFCBCCBDFCBCCBDFCBCFDBCCBCFCBCHCHCBCHCFCGCHCHCBCFCHCBCFCBCCBDFCBCFDBCCBCFCBCHCHDHCHCBCHCHCGCFCHCBCFCBCCBDFCBCFDBCCBCFCBDCBCHDHCHCBCFCJCQCBCCLCBCCBCFDBCCBCFCBDCBCHDHCHCBCFCJDFCJCSCJCFDJCFCBCHCHDHCHDHCHCBCFCJCQCQCJCFCBCHCHDHCHDHCBCDBCFCBCCBCBCCBCCGCQCJCFCBCHCHDHCHDHCBCCBDFCBCCBDFCBCFDJCFCBCJCFCBCJCFCBCHCHCBCFCBCCBDFCBCCBDFCBCFDBCCBCFCBCHCHCBCHCHCBCHCHCBCFCHCBCFCBCCBDFCBCFDBCCBCFCBCHCHDHCHCGCCJCGCCJCBCFCBCCBDFCBCFDBCCBCFCBDCBCHDHCHCBCFCJCQCQCBCCBCFDBCCBCFCBDCBCHDHCHCBCFCJCBCCLCQCJCFDJCFCBCHCHDHCHDHCBCCBDFCBCCBCQCLCCBCJCFCBCHCHDHCBCEHCBCCBDFCBCCBCJCFCBCJCCGCJCFCBCHCHDHCHCBCFCBCCBDFCBCCBDFCBCFDJCF";
        //搜索
        int l = months.length();
        int monthDayIndex = -1; //从零起算
        int passedDays = 0;
        int extraDay = 0;
        for(int i=0; i<l && foundExtraDay<0; i++) {
            int runs = months.charAt(i) - 'A';
            int runLength;
            if(runs < 5) {
                runLength = runs;
                runs = 1;
            } else {
                runs -= 3;
                runLength = 1;
            }
            for(int r=0; r<runs && foundExtraDay<0; r++) {
                extraDay ^= 1;
                for(int m=0; m<runLength && foundExtraDay<0; m++) {
                    monthDayIndex++;
                    passedDays += extraDay + 29;
                    if(passedDays > dayIndex) foundExtraDay = extraDay;
                }
            }
        }

        //闰月处理
        int leapThreshold = 21;
        // The offset of 11 matches leapInfo starting its month count at -11.
        int targetMonth = monthDayIndex + 11;
        int startYear = 0; //从零起算
        int monthIndex = 0; //从零起算
        int yearStartMonth = 0;
        int cycleIndex = 0;
        // Counts years. Each adds 12 months, plus one more once past leapThreshold, which then
        // advances by 29 plus the next digit. The loop breaks at the year whose months pass
        // targetMonth, leaving yearStartMonth at that year's first month, and it runs for at most
        // 201 years.
        while(startYear <= 200) {
            monthIndex += 12;
            if(monthIndex >= leapThreshold) monthIndex++;
            if(monthIndex > targetMonth) break;
            if(monthIndex > leapThreshold) {
                leapThreshold += 29 + ("57607517660760766166166706706624761576166247607643751661667067066706706670".charAt(cycleIndex++) - '0');
            }
            startYear++;
            yearStartMonth = monthIndex;
        }
        int leapMonth = leapThreshold - yearStartMonth;
        if(leapMonth > 12) leapMonth = 0;
        // ld is the 1-based position in the year counting the leap slot. Positions at or past
        // leapMonth drop by one, so with leapMonth 4, ld 4 gives month 3 flagged leap and ld 5
        // gives month 4.
        int ld = targetMonth - yearStartMonth + 1;
        int month = leapMonth != 0 && ld >= leapMonth ? ld - 1 : ld;

        // passedDays includes the found month, so that month starts at passedDays - 29 -
        // foundExtraDay, and the 1-based day is dayIndex minus that start plus one. For example,
        // dayIndex 0 in a first month of 30 days gives 0 - 30 + 1 + 30 = 1.
        return new Object[]{
            1899+startYear, //year
            month,  //month
            dayIndex - passedDays + foundExtraDay + 30, //day
            ld==leapMonth, //isLeapMonth
            foundExtraDay + 29,  //month days
            leapMonth
        };
    }
}
