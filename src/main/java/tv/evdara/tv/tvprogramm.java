/*
 * One schedule entry. The constructor fills only title, start and end, widening the ints to long;
 * the other fields stay null or false until callers set them.
 */
package tv.evdara.tv;

import java.util.Date;

public class tvprogramm 
{
    public tvprogramm(String _title, int _start, int _end)
    {
            title = _title;
            start = _start;
            end = _end;
    }
        public String title;
        public long start;
        public long end;
        public String startTime;
        public String endTime;
        public String startDate;
        public String description;
        public Date date;
        public boolean gone;
        public boolean isDate = false;
}
