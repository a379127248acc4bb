/*
 * Reads resource/statisticProperties.json from the working directory with json-simple and flattens
 * it into a shared static list. Each top-level group contributes one StatisticProperties record
 * per entry in its properties array, and every record repeats the group's code next to the
 * property's id and description.
 */
package com.belnozo.model.data.configuration;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JSonStatisticProperties {
	
	private static final String PROPERTIES_JSON_FILE_PATH = System.getProperty("user.dir") + "/resource/statisticProperties.json";
	
	public static class StatisticProperties {
		public String code;
		public String id;
		public String description;
	}
	
	/**
	 * The list is only appended to, so a second loadPropertiesInfo call adds every record again.
	 */
	public static List<StatisticProperties> statisticProperties = new ArrayList<StatisticProperties>();
	
	public static void loadPropertiesInfo() throws Exception {
		JSONParser parser = new JSONParser();
		Object obj;
		try (FileReader reader = new FileReader(PROPERTIES_JSON_FILE_PATH)) {
			// Read and parse errors propagate to the caller.
			obj = parser.parse(reader);
		}
		JSONArray jsonArray = (JSONArray) obj;
		for(int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			String code = (String) jsonObject.get("code");
			String name = (String) jsonObject.get("name");
			// A group without a "properties" key causes a NullPointerException in the loop below;
			// values of any other JSON type cause ClassCastException.
			JSONArray propertiesArray = (JSONArray) jsonObject.get("properties");
			for(int j = 0; j < propertiesArray.size(); j++) {
				JSONObject propertiesObject = (JSONObject) propertiesArray.get(j);
				String id = (String) propertiesObject.get("id");
				String description = (String) propertiesObject.get("description");
				
				StatisticProperties statisticObject = new StatisticProperties();
				statisticObject.code =  code;
				statisticObject.id =  id;
				statisticObject.description =  description;
				statisticProperties.add(statisticObject);
			}
		}
	}
}
