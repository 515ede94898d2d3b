/*
 * Shows the translation tables as a single-choice list with the current one ticked. A tap stores
 * the chosen table and its language in AppState and returns a readable line as EXTRA_MESSAGE.
 */
package com.brasanex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

public class TranslationTableActivity extends Activity
{
	public static final String EXTRA_MESSAGE = "translation_table_message";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// The two arrays are parallel: index i of each describes the same table, so their orders
		// must stay in step.
		final String[] languages = getResources().getStringArray(R.array.TranslationTablelList);
		final String[] tables = getResources().getStringArray(R.array.TranslationTablelNameList);
		ListView list = findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, languages));
		// Ticks the row whose table name equals AppState.currentTableName.
		list.setItemChecked(Arrays.asList(tables).indexOf(AppState.currentTableName), true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppState.currentTableName = tables[position];
				AppState.currentTableLanguage = languages[position];
				Intent result = new Intent();
				result.putExtra(EXTRA_MESSAGE, "Translation table: " + languages[position]);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
