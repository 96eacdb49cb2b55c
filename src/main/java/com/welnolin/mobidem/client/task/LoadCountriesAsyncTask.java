/*
 * Loads country records in the background: doInBackground reads the named JSON assets via
 * JsonFileUtils and parses each with getCountriesFromJson. onPostExecute then hands the list to
 * the optional RetrieveCountriesCallback on the UI thread.
 */
package com.welnolin.mobidem.client.task;

import android.content.Context;
import android.os.AsyncTask;

import com.welnolin.mobidem.client.model.Country;
import com.welnolin.mobidem.client.utils.JsonFileUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCountriesAsyncTask extends AsyncTask<String, Integer, List<Country>> {

	private Context context;
	private RetrieveCountriesCallback retrieveCountriesCallback;

	public LoadCountriesAsyncTask(Context context, RetrieveCountriesCallback callback) {
		super();
		this.context = context;
		this.retrieveCountriesCallback = callback;
	}

	@Override
	public List<Country> doInBackground(String... params) {
		// If no asset name is given, the loop is skipped and an empty list is returned.
		List<Country> countryList = new LinkedList<>();
		for (String assetName : params) {
			countryList = getCountriesFromJson(JsonFileUtils.loadJSONFromAsset(context, assetName));
		}
		return countryList;
	}

	@Override
	public void onPostExecute(List<Country> countries) {
		super.onPostExecute(countries);
		// A null callback is permitted; the list is then simply not delivered.
		if (retrieveCountriesCallback != null) {
			retrieveCountriesCallback.onCountriesRetrieve(countries);
		}
	}

	public static List<Country> getCountriesFromJson(String json) {
		List<Country> countryList = new LinkedList<>();

		// Malformed JSON or an entry without "iso3", "insee" or "name" ends parsing, and earlier
		// entries are kept; a bad second entry yields a one-element list.
		try {
			JSONArray jArray = new JSONArray(json);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				String nameISO3 = jObject.getString("iso3");
				String codeINSEE = jObject.getString("insee");
				String name = jObject.getString("name");
				// Arguments go as name, then the "iso3" value, then the "insee" value.
				countryList.add(new Country(name, nameISO3, codeINSEE));
			}
		} catch (JSONException ignored) {
		}

		return countryList;
	}

	/**
	 * Receives the parsed list once the task finishes, from onPostExecute on the UI thread.
	 */
	public interface RetrieveCountriesCallback {

		void onCountriesRetrieve(List<Country> countryList);

	}
}
