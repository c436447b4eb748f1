/*
 * Shows the countries received as JSON in the countryList extra in a grid, tracks the tapped one,
 * and on Next caches it and moves on to language selection. countrySelected starts as the first
 * grid item and is replaced on each tap, so Next has a country even without a tap. The adapter is
 * told the tapped position so the grid can reflect the choice.
 */
package com.braravia.komaci.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.CountrySelectGridViewAdapter;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.CountryList;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SelectCountryActivity extends BaseActivity {

	private Country countrySelected;


	private CountrySelectGridViewAdapter countrySelectGridViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_country);

		ImageView nextButton = (ImageView) findViewById(R.id.button_select_country_next);

		//Toolbar Title
		LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
		ToolbarUtil.setupToolbar(toolbar, getString(R.string.select_country_title), 0, null);

		final GridView countryGrid = (GridView) findViewById(R.id.grid_country_selection);

		//Get Country List Data
		String strCountry = getIntent().getStringExtra("countryList");
		// Gson turns the JSON extra back into a CountryList, whose countries feed the adapter.
		CountryList countryList = new Gson().fromJson(strCountry, CountryList.class);

		countrySelectGridViewAdapter = new CountrySelectGridViewAdapter(this, countryList.getCountries());
		countryGrid.setAdapter(countrySelectGridViewAdapter);
		// The first country is the default until the user taps another.
		countrySelected = ((Country) countryGrid.getItemAtPosition(0));
		countrySelectGridViewAdapter.notifyDataSetChanged();

		countryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter gets the position and is redrawn, and countrySelected follows the
				// same position, so the grid and the saved choice stay in step.
				countrySelectGridViewAdapter.SelectedCountry(position);
				countrySelectGridViewAdapter.notifyDataSetChanged();
				countrySelected = ((Country) countryGrid.getItemAtPosition(position));
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//Save Country to Cache
				CacheManagerUtil.setCountrySelected(SelectCountryActivity.this, countrySelected);

				//Serialize the selected country's languages
				Type listType = new TypeToken<ArrayList<Language>>(){}.getType();
				// The TypeToken gives Gson the generic ArrayList<Language> type. The country is
				// cached before this handoff, and LanguageActivity gets action "select", where the
				// profile settings screen sends "change".
				String strLanguages = new Gson().toJson(countrySelected.getLanguages(), listType);

				Intent languageIntent = new Intent(SelectCountryActivity.this, LanguageActivity.class);
				languageIntent.putExtra("action", "select");
				languageIntent.putExtra("languages", strLanguages);

				startAppActivityWithFinish(languageIntent);
			}
		});
	}
}
