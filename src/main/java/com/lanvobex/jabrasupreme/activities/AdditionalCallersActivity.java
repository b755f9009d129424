/*
 * Shows a list of the callers that CallLogActivity.getHiddenCallers returns for one caller, chosen
 * by the integer "id" extra of the starting intent. onCreate looks that caller up in
 * CallLogActivity.callers, replaces the callers field with the hidden ones and attaches the
 * adapter. The adapter reads the same field on every call. Each row is either a spacer
 * (Caller.TYPE_DUMMY) or a data row with name, number, time text and a call-type icon.
 */
package com.lanvobex.jabrasupreme.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.data.Caller;
import com.lanvobex.lib.log.AppLog;

import java.util.ArrayList;

public class AdditionalCallersActivity extends Activity {
    public static final String CLASS_NAME = "AdditionalCallersActivity";

    /**
     * Replaced wholesale in onCreate rather than filled; the adapter reaches this field through
     * the activity on each call, so it sees the new list without being recreated.
     */
    ArrayList<Caller> callers = new ArrayList<Caller>();
    int id;

    BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return callers.size();
        }

        @Override
        public Object getItem(int i) {
            return callers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so they shift whenever the callers list changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflation and the findViewById lookups run only for a new row; the ViewHandler
            // stored as its tag lets recycled rows reuse those lookups.
            if (view == null) {
                AppLog.msg(CLASS_NAME, "Recreating view");
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.additional_callers_view, null);
                ViewHandler vh = new ViewHandler();
                vh.data = view.findViewById(R.id.call_view_content);
                vh.dummy = view.findViewById(R.id.call_view_spacer);
                vh.callerName = (TextView)view.findViewById(R.id.call_view_name);
                vh.callTime = (TextView)view.findViewById(R.id.call_view_date);
                vh.callTypeImage = (ImageView)view.findViewById(R.id.call_view_call_type);

                view.setTag(vh);
            }

            ViewHandler vh = (ViewHandler)view.getTag();
            Caller c = (Caller)getItem(i);

            // Both halves are hidden first because a recycled row may still show the layout of the
            // entry it held before; exactly one is then made visible.
            vh.data.setVisibility(View.GONE);
            vh.dummy.setVisibility(View.GONE);

            if (c.viewType == Caller.TYPE_DUMMY) {
                vh.dummy.setVisibility(View.VISIBLE);
            } else {
                vh.data.setVisibility(View.VISIBLE);
                // For example, callerName "Home" and callerNumber "123" give the row text "Home /
                // 123".
                vh.callerName.setText(c.callerName + " / " + c.callerNumber);
                vh.callTime.setText(c.callTimeText);

                // Only the three call types have an icon; any other value clears the one a
                // recycled row last showed.
                switch (c.callType) {
                    case Caller.CALL_TYPE_INC_RECEIVED :
                        vh.callTypeImage.setImageResource(R.drawable.incoming);
                        break;
                    case Caller.CALL_TYPE_INC_MISSED :
                        vh.callTypeImage.setImageResource(R.drawable.missed);
                        break;
                    case Caller.CALL_TYPE_OUT_OUTGOING :
                        vh.callTypeImage.setImageResource(R.drawable.outgoing);
                        break;
                    default :
                        vh.callTypeImage.setImageDrawable(null);
                }
            }

            return view;
        }

        class ViewHandler {
            View data;
            View dummy;
            TextView callerName;
            TextView callTime;
            ImageView callTypeImage;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.additional_callers_activity);

        if (getIntent().hasExtra("id"))
            id = getIntent().getIntExtra("id", -1);
        else
            finish();

        // -1 is also the default getIntExtra returns, so an explicit -1 is treated like a missing
        // id and finish() is requested.
        if (id == -1)
            finish();

        Caller c = Caller.getCallerById(id, CallLogActivity.callers);

        AppLog.msg(CLASS_NAME, "caller id: "+c.id, "desired id: "+id);

        callers = CallLogActivity.getHiddenCallers(c);

        AppLog.msg(CLASS_NAME, callers.size()+" callers in this location");

        ListView l = (ListView)findViewById(R.id.additional_callers_list);
        // The adapter is attached only after callers has been replaced, so the list's first layout
        // already counts the hidden callers.
        l.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }
}
