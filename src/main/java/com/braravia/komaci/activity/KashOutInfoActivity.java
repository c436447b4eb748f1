/*
 * Shows a list of payout info entries in a ListView under a toolbar with a back button. The
 * entries arrive as a JSON array string in the "info" intent extra, are parsed in onCreate, and
 * are then handed to the list adapter. Without that extra the list stays null and is passed to the
 * adapter as it is.
 */
package com.braravia.komaci.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.KashOutInfoListViewAdapter;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.KashOutHistoryInfo;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KashOutInfoActivity extends BaseActivity {
    private LinearLayout toolbar;

    /**
     * Filled only from the "info" extra in onCreate; null when the extra is absent.
     */
    private List<KashOutHistoryInfo> kashOutHistoryInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kash_out_info);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("info")) {
            // Gson parses the JSON array into a KashOutHistoryInfo array, which is copied into an
            // ArrayList.
            kashOutHistoryInfoList = new ArrayList<>(Arrays.asList(new Gson().fromJson(bundle.getString("info"), KashOutHistoryInfo[].class)));
        }

        // Must run after parsing, because initializeComponents hands kashOutHistoryInfoList to the
        // adapter.
        initializeComponents();
        setupToolbar();
    }

    private void initializeComponents() {
        toolbar = (LinearLayout) findViewById(R.id.toolbar);

        // Setup ListView
        ListView kashOutInfoListView = (ListView) findViewById(R.id.listView_kash_out_info);
        KashOutInfoListViewAdapter kashOutInfoListViewAdapter = new KashOutInfoListViewAdapter(this);
        kashOutInfoListView.setAdapter(kashOutInfoListViewAdapter);

        kashOutInfoListViewAdapter.addKashOutHistoryInfoList(kashOutHistoryInfoList);
        // Tells the ListView to redraw now that the adapter holds the entries.
        kashOutInfoListViewAdapter.notifyDataSetChanged();
    }

    private void setupToolbar() {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("kash_out_info_title"),
                R.mipmap.icon_backbutton, new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View view) {
                        onBackPressed();
                    }
                }
        );
    }
}
