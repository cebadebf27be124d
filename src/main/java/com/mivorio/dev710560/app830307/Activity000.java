/*
 * Builds a start screen from the app's own manifest: every declared activity except this one is
 * listed by its label, and a tap starts the activity at that row. The screens list and the
 * adapter's titles are filled in the same loop, so a row's position indexes both.
 */
package com.mivorio.dev710560.app830307;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 000, the app's start: lists the screens that the manifest declares, by their labels,
 * and opens the one tapped. Every screen's Up leads back here (R.array.activity_000_classes).
 */
public class Activity000 extends MivorioActivity {

	private final List<ActivityInfo> screens = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageManager pm = getPackageManager();
		List<CharSequence> titles = new ArrayList<>();
		try {
			for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// Compared by full class name, so only this activity's own entry is left out.
				if (!info.name.equals(getClass().getName())) {
					screens.add(info);
					titles.add(info.loadLabel(pm));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ListView list = (ListView) findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is a valid screens index because titles was built in the same
				// order; a class name inside this package is enough for an explicit intent.
				startActivity(new Intent().setClassName(Activity000.this, screens.get(position).name));
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}
}
