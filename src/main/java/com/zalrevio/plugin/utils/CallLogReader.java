/*
 * Reads device call log entries for a set of phone-number fragments and returns them grouped by
 * number through a callback. init must run before execute, because execute reads the callback and
 * args it stores. args[0] is a JSON array of fragments and args[1] a per-fragment row limit. Each
 * fragment runs its own substring query and the cursors are concatenated. Missing names are filled
 * from contacts, numbers lose +86, and the grouped map is sent as JSON, or error -1 when no row
 * matched.
 */
package com.zalrevio.plugin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class CallLogReader {

    /**
     * Set in the constructor and used for every content resolver query in execute.
     */
    private Context context;
    private CallbackWrapper callback;
    private JSONArray args;

    public CallLogReader(Context context) {
        this.context = context;
    }

    /**
     * Replaces any earlier callback and args; execute uses whichever pair was set last.
     */
    public void init(CallbackWrapper callback, JSONArray args) {
        this.callback = callback;
        this.args = args;
    }

    public CallbackWrapper getCallback() {
        return callback;
    }

    public void execute() {
        JSONArray numberArray = this.args.optJSONArray(0);
        // Defaults to 5. Zero or a negative value adds no limit clause, so every matching row is
        // read.
        int limit = this.args.optInt(1, 5);
        String[] numbers = new String[numberArray.length()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = numberArray.optString(i);
        }
        List<Cursor> cursors = new ArrayList<>();

        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
        if (limit > 0) {
            // The limit is appended to the sort order, e.g. "date DESC limit 5", so it caps rows
            // per fragment, not in total.
            sortOrder = String.format(Locale.getDefault(), "%s limit %d", sortOrder, limit);
        }
        Cursor cursor;
        ContentResolver resolver = context.getContentResolver();
        for (String number : numbers) {
            // LIKE with %fragment% matches substrings, so one fragment can match several numbers.
            // A row matched by two fragments appears twice in the result.
            cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                    new String[]{
                            CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DATE,
                            CallLog.Calls.DURATION
                    },
                    CallLog.Calls.NUMBER + " like ?",
                    new String[]{"%" + number + "%"},
                    sortOrder
            );
            if (cursor != null) {
                cursors.add(cursor);
            }
        }
        // MergeCursor reads the cursors back to back in fragment order; rows are sorted within
        // each query but not across them.
        MergeCursor mergeCursor = new MergeCursor(cursors.toArray(new Cursor[]{}));
        String name;
        String num;
        int type;
        long date;
        long duration;
        Map<String, List<CallLogInfo>> callLogsMap = new LinkedHashMap<>();
        while (mergeCursor.moveToNext()) {
            name = mergeCursor.getString(mergeCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            num = mergeCursor.getString(mergeCursor.getColumnIndex(CallLog.Calls.NUMBER));
            type = mergeCursor.getInt(mergeCursor.getColumnIndex(CallLog.Calls.TYPE));
            date = mergeCursor.getLong(mergeCursor.getColumnIndex(CallLog.Calls.DATE));
            duration = mergeCursor.getLong(mergeCursor.getColumnIndex(CallLog.Calls.DURATION));
            if (!TextUtils.isEmpty(num)) {
                // Removes every "+86" in the number, e.g. "+86123" becomes "123", so entries with
                // and without the prefix share one key.
                num = num.replace("+86", "");
            }
            //CallLog.Calls.CACHED_NAME获取不到时，尝试从联系人表中查询
            if (TextUtils.isEmpty(name)) {
                // Looks up the stripped number by exact match on the phone data column and takes
                // the first contact name found.
                cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, "data1" + "=?", new String[]{String.valueOf(num)}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        //获得DATA表中的名字
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    }
                    cursor.close();
                }
            }
            CallLogInfo info = new CallLogInfo();
            info.setName(name);
            info.setNumber(num);
            info.setType(type);
            info.setDate(date);
            info.setDuration(duration);

            // LinkedHashMap keeps numbers in order of first appearance, and each list keeps rows
            // in cursor order.
            if (callLogsMap.containsKey(num)) {
                List<CallLogInfo> callLogs = callLogsMap.get(num);
                if (callLogs != null) {
                    callLogs.add(info);
                }
            } else {
                List<CallLogInfo> callLogs = new ArrayList<>();
                callLogs.add(info);
                callLogsMap.put(num, callLogs);
            }
        }
        // Closing the MergeCursor also closes every per-fragment cursor it wraps.
        mergeCursor.close();
        if (callLogsMap.isEmpty()) {
            callback.error(-1, "无通话记录");
        } else {
            // Gson writes a JSON object keyed by number, each value an array of objects with name,
            // number, type, date and duration.
            callback.success(GsonInit.toJson(callLogsMap));
        }
    }

    /**
     * Holds one row for Gson serialization; its field names become the JSON keys sent to the
     * caller.
     */
    private class CallLogInfo {
        private String name;
        private String number;
        private int type;
        private long date;
        private long duration;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }
    }
}
