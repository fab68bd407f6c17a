package app.epg.sync;

import android.database.Cursor;
import android.text.format.DateUtils;

import java.util.Calendar;

/** Reads program rows, ordered by start time, from a cursor. */
public class ProgramCursor {

  public Cursor cursor = null;
  public int idColumn = -1;
  public int startTimeColumn = -1;
  public int endTimeColumn = -1;
  public int titleColumn = -1;
  public int subtitleColumn = -1;
  public int descriptionColumn = -1;
  public int iconColumn = -1;
  public int categoriesColumn = -1;

  public long firstStartTime = 0;
  public long lastEndTime = 0;

  /** Offset added to every time value read from the cursor. */
  public long offset = 0;

  /**
   * Moves the given time back by three hours and rounds it down to the start of that day.
   */
  public static long startOfDay(long timeInMillis) {
    Calendar cal = Calendar.getInstance();
    // 10800000 ms is three hours, so times before 03:00 count as the previous day: 02:30 Tuesday
    // becomes 23:30 Monday and then Monday 00:00.
    cal.setTimeInMillis(timeInMillis - 10800000L);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    return cal.getTimeInMillis();
  }

  /** Returns the index of the day of the given time counted from the first day, or -1. */
  public int dayIndexOf(long time) {
    time = startOfDay(time);
    // Days before the first or after the last program's day give -1.
    if (time < firstStartTime || time > lastEndTime) {
      return -1;
    }

    // 8.64E7 is one day in ms; rounding absorbs days of 23 or 25 hours, e.g. 71 hours after the
    // first day gives 3.
    long diffDays = Math.round((time - firstStartTime) / 8.64E7F);
    return (int)diffDays;
  }

  /**
   * Finds the first entry starting at or after the start of the given day. If no entry starts
   * exactly then, the position where such an entry would be inserted is returned.
   *
   * @param day the day (offset in days from the first day in the EPG) to search.
   * @return the position of the entry.
   */
  public int findDayPosition(int day) {
    // Days begin at 03:00: day 1 starts 27 hours after firstStartTime.
    long startTime = day * DateUtils.DAY_IN_MILLIS + firstStartTime + 10800000L;
    int position = binarySearchByTime(startTime, 0, cursor.getCount());
    if (position < 0) {
      // The search returns the complemented insertion point when there is no exact match.
      return ~position;
    }
    return position;
  }


  public boolean moveToRow(int row) {
    if (cursor == null) {
      return false;
    }
    return cursor.moveToPosition(row);
  }

  public long getStartTime() {
    return cursor.getLong(startTimeColumn) + offset;
  }

  public long getEndTime() {
    return cursor.getLong(endTimeColumn) + offset;
  }


  public String getTitle() {
    return cursor.getString(titleColumn);
  }

  public long getId() {
    return cursor.getLong(idColumn);
  }

  public String getSubtitle() {
    return cursor.getString(subtitleColumn);
  }

  public String getDescription() {
    return cursor.getString(descriptionColumn);
  }

  public String getIconUrl() {
    return cursor.getString(iconColumn);
  }

  /** The categories joined by Utils.joinWithSeparator. */
  public String getCategories() {
    return cursor.getString(categoriesColumn);
  }

  public int progressAt(long time, int width) {
    long startTime = getStartTime();

    if (time <= getStartTime()) {
      return 0;
    }

    long endTime = getEndTime();

    if (time >= endTime) {
      return width;
    }

    long duration = endTime - startTime;
    // Multiplying before dividing keeps precision: halfway through with width 200 gives 100.
    return (int)((time - startTime) * width / duration);
  }

  public void setCursor(Cursor cursor) {
    this.cursor = cursor;
    if (cursor != null) {
      idColumn = cursor.getColumnIndex("_id");
      startTimeColumn = cursor.getColumnIndex("start_time");
      endTimeColumn = cursor.getColumnIndex("end_time");
      titleColumn = cursor.getColumnIndex("title");
      subtitleColumn = cursor.getColumnIndex("subtitle");
      descriptionColumn = cursor.getColumnIndex("description");
      iconColumn = cursor.getColumnIndex("icon");
      categoriesColumn = cursor.getColumnIndex("categories");
      // Both bounds are start-of-day of a row's start time, the last one of the final row; the
      // cursor is left on the last row.
      firstStartTime = this.cursor.moveToFirst() ? startOfDay(getStartTime()) : 0;
      lastEndTime = this.cursor.moveToLast() ? startOfDay(getStartTime()) : 0;
    } else {
      idColumn = -1;
      startTimeColumn = -1;
      endTimeColumn = -1;
      titleColumn = -1;
      subtitleColumn = -1;
      descriptionColumn = -1;
      iconColumn = -1;
      categoriesColumn = -1;
      firstStartTime = 0;
      lastEndTime = 0;
    }
  }

  /**
   * Searches rows [start, end) that must be sorted by start time, moving the cursor; returns an
   * exact match's row or -(insertion point + 1).
   */
  public final int binarySearchByTime(long startTime, int start, int end) {
    if (cursor == null) {
      throw new IllegalStateException("Cursor is null");
    }
    if (start > end) {
      throw new IllegalArgumentException();
    }
    if (start < 0 || end > cursor.getCount()) {
      throw new ArrayIndexOutOfBoundsException();
    }
    // The upper bound becomes inclusive for the loop.
    end--;
    while (start <= end) {
      // The unsigned shift keeps the midpoint correct even if start + end overflows.
      int mid = (start + end) >>> 1;
      cursor.moveToPosition(mid);
      long midVal = getStartTime();

      if (midVal < startTime) {
        start = mid + 1;
      } else if (midVal > startTime) {
        end = mid - 1;
      } else {
        return mid;
      }
    }
    return -(start + 1);
  }
}
