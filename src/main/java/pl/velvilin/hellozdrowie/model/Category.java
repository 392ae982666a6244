/*
 * Model of a category, filled either from explicit values or from a JSON object, and ordered by
 * its position field.
 */
package pl.velvilin.hellozdrowie.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model dla kategorii
 * 
 */
public class Category implements Comparable<Category> {

	public final static String TAG = "Category";

	private int id;
	private String slug;
	private String name;
	private int position;

	public Category(int id, String slug, String name, int position) {
		super();
		this.id = id;
		this.slug = slug;
		this.name = name;
		this.position = position;
	}

	/**
	 * Reads id, slug, name and position in that order; a missing or mistyped key is only logged,
	 * so that field and those after it keep 0 or null.
	 */
	public Category(JSONObject object) {
		try {
			this.id = object.getInt("id");
			this.slug = object.getString("slug");
			this.name = object.getString("name");
			this.position = object.getInt("position");
		} catch (JSONException e) {
			Log.e(TAG, "Unable to parse categories", e);
		}
	}

	public int getId() {
		return id;
	}

	public String getSlug() {
		return slug;
	}

	public String getName() {
		return name;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Comparator zeby dale sortowac kategorie po pozycji "position"
	 */
	@Override
	public int compareTo(Category another) {
		// Ascending by position: a category at 2 sorts before one at 5 because 2 - 5 is negative.
		return position - another.position;
	}

}
