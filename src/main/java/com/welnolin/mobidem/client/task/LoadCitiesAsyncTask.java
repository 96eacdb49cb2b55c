/*
 * Loads city records off the main thread: doInBackground reads the named JSON assets through
 * JsonFileUtils and parses them with getCitiesFromJson, and onPostExecute passes the resulting
 * list to the optional callback on the UI thread.
 */
package com.welnolin.mobidem.client.task;

import android.content.Context;
import android.os.AsyncTask;

import com.welnolin.mobidem.client.model.City;
import com.welnolin.mobidem.client.utils.JsonFileUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCitiesAsyncTask extends AsyncTask<String, Integer, List<City>> {

	public interface RetrieveCitiesCallback {

		void onCitiesRetrieve(List<City> cityList);

	}

	private Context context;
	private RetrieveCitiesCallback retrieveCitiesCallback;

	public LoadCitiesAsyncTask(Context context, RetrieveCitiesCallback callback) {
		super();
		this.context = context;
		this.retrieveCitiesCallback = callback;
	}

	@Override
	public List<City> doInBackground(String... params) {
		// With no asset names passed, the loop never runs and an empty list goes to the callback.
		List<City> cityList = new LinkedList<>();
		for (String assetName : params) {
			cityList = getCitiesFromJson(JsonFileUtils.loadJSONFromAsset(context, assetName));
		}
		return cityList;
	}

	@Override
	public void onPostExecute(List<City> cities) {
		super.onPostExecute(cities);
		// A null callback is allowed, and the parsed list is then dropped.
		if (retrieveCitiesCallback != null) {
			retrieveCitiesCallback.onCitiesRetrieve(cities);
		}
	}

	public static List<City> getCitiesFromJson(String json) {
		List<City> cityList = new LinkedList<>();

		// A JSONException stops parsing and returns the cities built so far, for example from
		// malformed text or an entry missing "insee", "postal" or "name"; if the third entry lacks
		// "postal", two cities come back.
		try {
			JSONArray jArray = new JSONArray(json);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				String insee = jObject.getString("insee");
				String postal = jObject.getString("postal");
				String name = jObject.getString("name");
				String departmentName = null;
				// "departement" is optional: any failure reading it leaves the department null and
				// still keeps the city.
				try {
					departmentName = jObject.getString("departement");
				} catch (Exception ignored) {
				}
				// The constructor takes insee, name, postal, department, which is not the order
				// the keys are read.
				cityList.add(new City(insee, name, postal, departmentName));
			}
		} catch (JSONException ignored) {
		}

		return cityList;
	}
}
