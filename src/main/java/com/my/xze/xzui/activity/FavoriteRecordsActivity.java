/*
 * Activity that reads every collected text once in onCreate and shows the list. Texts saved later
 * appear only when the screen is created again.
 */
package com.my.xze.xzui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.my.xze.network.db.AppDatabase;
import com.my.xze.network.requests.bean.FavoriteRecords;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the collected chat texts.
 */
public class FavoriteRecordsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的收藏");
        List<String> texts = new ArrayList<>();
        // The database read happens on the main thread.
        for (FavoriteRecords records : AppDatabase.getFavoriteDao().getAll()) {
            texts.add(records.record);
        }
        ListView listView = new ListView(this);
        // simple_list_item_1 shows each string in a single text line.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        setContentView(listView);
    }
}
