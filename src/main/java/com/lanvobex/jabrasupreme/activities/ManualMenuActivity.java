/*
 * Builds the manual menu as a list of pages read from a string array, with a spacer row at the top
 * and bottom. Tapping any row that isn't a spacer opens ManPageActivity with that page's source
 * and title. onCreate attaches the adapter and then calls updateManPageList, which fills manPages
 * and notifies the adapter; the adapter reads manPages directly.
 */
package com.lanvobex.jabrasupreme.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.jabrasupreme.R;
import com.lanvobex.jabrasupreme.data.ManPage;
import com.lanvobex.lib.log.AppLog;

import java.util.ArrayList;

public class ManualMenuActivity extends Activity {

    public static final String CLASS_NAME = "ManualMenuActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_menu_activity);

        ListView listview = (ListView) findViewById(R.id.manual_listview);
        listview.setAdapter(listAdapter);
        // The adapter is attached while the list is still empty; updateManPageList fills it and
        // calls notifyDataSetChanged so the rows appear.
        updateManPageList();
    }

    ArrayList<ManPage> manPages = new ArrayList<ManPage>();
    BaseAdapter listAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return manPages.size();
        }

        @Override
        public Object getItem(int position) {
            return manPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the item id, since the list has no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup listView) {

            // Inflates a row only when none is recycled, and caches its child views in a
            // ViewHandler kept as the tag; later calls reuse that holder.
            if (contentView == null) {
                AppLog.msg(CLASS_NAME, "Recreating view");
                contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.manual_listitem, null);
                ViewHandler viewHandler = new ViewHandler();
                viewHandler.data = contentView.findViewById(R.id.manual_man_page_data);
                viewHandler.dummy = contentView.findViewById(R.id.manual_man_page_spacer);
                viewHandler.title = (TextView) contentView.findViewById(R.id.manual_man_page_title);
                contentView.setTag(viewHandler);
            }

            ViewHandler handler = (ViewHandler) contentView.getTag();
            ManPage manpage = (ManPage) getItem(position);

            // Both parts are hidden first because a recycled row may still show the part from its
            // previous page; then exactly one is made visible.
            handler.data.setVisibility(View.GONE);
            handler.dummy.setVisibility(View.GONE);

            handler.title.setText(manpage.title);
            // A spacer row has no click action.
            if (manpage.viewType == ManPage.TYPE_DUMMY) {
                handler.dummy.setVisibility(View.VISIBLE);
            } else {
                handler.data.setVisibility(View.VISIBLE);
                // The page is stored on the data view's tag, and the listener reads it from there,
                // so a recycled row opens the page it now shows.
                handler.data.setTag(manpage);
                handler.data.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, ManPageActivity.class);
                        intent.putExtra(ManPage.EXTRA_HTML, ((ManPage) view.getTag()).sourceHtml);
                        intent.putExtra(ManPage.EXTRA_TITLE, ((ManPage) view.getTag()).title);
                        startActivity(intent);
                    }
                });
            }
            return contentView;
        }

        // Caches child views per row; description is never assigned.
        class ViewHandler {

            View data;
            View dummy;
            TextView title;
            @SuppressWarnings("unused")
            TextView description;
        }
    };

    private void updateManPageList() {
        // Clearing first means calling this again rebuilds the list instead of appending
        // duplicates.
        manPages.clear();
        // Empty ManPage entries pad the top and bottom of the list, shown as spacer rows.
        manPages.add(new ManPage());
        for (String source : getResources().getStringArray(R.array.manual_html_sources)) {
            // Each entry is "title|source" split on a literal pipe; an entry with no pipe has no
            // data[1] and throws.
            String[] data = source.split("\\|");
            AppLog.msg(CLASS_NAME, source);
            for (String d : data) {
                AppLog.msg(CLASS_NAME, "data", d);

            }
            // For example, "A|B" splits into ["A","B"], which is passed as data[0], data[1]; any
            // fields after a second pipe are logged but not used.
            manPages.add(new ManPage(data[0], data[1]));
        }
        // The closing spacer makes the list the array length plus two entries.
        manPages.add(new ManPage());
        listAdapter.notifyDataSetChanged();
    }
}
