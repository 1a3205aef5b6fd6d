/*
 * Holds a genre's numeric id and name as the API returns them, plus the recommendation lists shown
 * under it. The list starts empty and its getter returns it live.
 */
package cn.com.veltabex;

import java.util.ArrayList;
import java.util.List;

/**
 * A genre of the catalogue, with the featured album lists (recommendations) shown under it.
 */
public class VeltabexGenre {
	int id;
	public String name;
	List<VeltabexRecommendation> recommendationList = new ArrayList<VeltabexRecommendation>();

	public int GetId() {
		return this.id;
	}

	public List<VeltabexRecommendation> GetrecommendationList() {
		return this.recommendationList;
	}

	public void SetId(int id) {
		this.id = id;
	}

	public void SetName(String name) {
		this.name = name;
	}
}
