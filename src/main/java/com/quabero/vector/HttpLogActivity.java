/*
 * Shows the stored HTTP call log as a list, or an empty-state text when there are no entries.
 * onCreate wires the views and obtains the log helper, then loadData reads all entries once and
 * hands them to HttpLogArrayAdapter. The adapter scans the entries for the longest duration up
 * front and uses it as a shared progress-bar maximum, so each row's bar shows that call's duration
 * relative to the slowest one. Rows are built with a view holder cached in the view's tag.
 */
package com.quabero.vector;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quabero.vector.object.HttpLog;
import com.quabero.vector.util.SQLiteHttpLogHelper;

import java.util.ArrayList;

/**
 * HTTP Calls activity
 */
public class HttpLogActivity extends Activity {

    private ListView listView;

    /**
     * Empty-state text, which loadData shows only when the log has no entries.
     */
    private TextView textView;

    private SQLiteHttpLogHelper sqLite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_http_log);

        // Enables the up arrow; onOptionsItemSelected treats android.R.id.home as a request to
        // close this screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setLogo(getResources().getDrawable(R.drawable.logo));

        listView = (ListView) findViewById(R.id.listView);
        textView = (TextView) findViewById(R.id.textView);

        sqLite = SQLiteHttpLogHelper.getInstance(HttpLogActivity.this);

        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // super is still called afterwards and its result returned, for home as for any other
            // item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entries are read once, so log entries written while this screen is open appear only when it
     * is created again.
     */
    private void loadData() {
        ArrayList<HttpLog> list = sqLite.getAllHttpLog();
        if (list.size() > 0) {
            textView.setVisibility(View.GONE);

            HttpLogArrayAdapter adapter = new HttpLogArrayAdapter(HttpLogActivity.this,
                    R.layout.item_row_http_log, list);
            listView.setAdapter(adapter);
        }
        else {
            textView.setVisibility(View.VISIBLE);
            // Clearing the adapter leaves an empty list behind the visible empty-state text.
            listView.setAdapter(null);
        }
    }

    /**
     * Custom array adapter for HTTP Call list
     */
    private class HttpLogArrayAdapter extends ArrayAdapter<HttpLog> {

        private ArrayList<HttpLog> list;
        private int viewResourceId;
        private LayoutInflater inflater;
        /**
         * Longest duration in the list, starting at 0. It stays 0 for an empty list or when all
         * durations are zero.
         */
        private long max;

        public HttpLogArrayAdapter(Context context, int viewResourceId, ArrayList<HttpLog> list) {
            super(context, viewResourceId, list);
            this.viewResourceId = viewResourceId;
            this.list = list;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Example: durations of 120, 480 and 300 ms give a max of 480, so the 120 ms row fills
            // a quarter of its bar.
            for (int i = 0; i < list.size(); i++) {
                if (max < list.get(i).getDuration()) {
                    max = list.get(i).getDuration();
                }
            }
        }

        public int getCount() {
            return this.list.size();
        }

        public HttpLog getItem(int i) {
            return list.get(i);
        }

        /**
         * Prepare layout of row
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A recycled view without a holder tag is treated like a fresh one and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                holder = new Holder();
                convertView = inflater.inflate(this.viewResourceId, null);
                convertView.setTag(holder);
                holder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
                holder.textView2 = (TextView) convertView.findViewById(R.id.textView2);
                holder.textView3 = (TextView) convertView.findViewById(R.id.textView3);
                holder.textView4 = (TextView) convertView.findViewById(R.id.textView4);
                holder.textView5 = (TextView) convertView.findViewById(R.id.textView5);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            }
            else {
                holder = (Holder) convertView.getTag();
            }

            // %s prints "null" for a null operation rather than throwing.
            holder.textView1.setText(String.format("%s", list.get(position).getOperation()));
            holder.textView2.setText(list.get(position).getDate());
            // The max is set on every bind because rows are recycled and each needs the
            // adapter-wide value before its progress is applied.
            holder.progressBar.setMax((int) max);
            holder.progressBar.setProgress((int) list.get(position).getDuration());
            holder.textView3.setText(String.format("%s %s", list.get(position).getDuration(), "ms"));
            holder.textView4.setText(String.format("%s %s", list.get(position).getSize(), "bytes"));
            // Hiding the error view in the else branch matters because a recycled row may still
            // show the previous entry's error.
            if (list.get(position).getErrorMessage() != null && !list.get(position).getErrorMessage().isEmpty()) {
                holder.textView5.setVisibility(View.VISIBLE);
                holder.textView5.setText(list.get(position).getErrorMessage());
            }
            else {
                holder.textView5.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Holds elements of row
         */
        private class Holder {
            private TextView textView1;
            private TextView textView2;
            private TextView textView3;
            private TextView textView4;
            private TextView textView5;
            private ProgressBar progressBar;
        }
    }
}
