/*
 * Shows a list of screen titles and, on a tap, opens the screen whose class name sits at the same
 * index in a second string array. The two arrays must therefore stay in the same order.
 */
package com.mivorio.dev717264.app887920;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The root screen ("activity 000"): lists the app's screens by title and opens the one picked. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // Rows use the platform's one-line item layout, so row positions equal indexes into
        // activity_000_titles.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If activity_000_screens has fewer entries than the titles array, tapping a late row
        // throws ArrayIndexOutOfBoundsException.
        String[] screens = getResources().getStringArray(R.array.activity_000_screens);
        // setClassName with a Context takes this app's package, so each entry must be a fully
        // qualified class name.
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
