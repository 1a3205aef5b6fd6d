/*
 * A node in a composer's catalogue tree. It holds an id, a name and a type, all set at
 * construction, plus lists of child categories and performances. The getters hand out those lists
 * themselves, so callers fill the tree by adding to them.
 */
package cn.com.privaza.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of a composer's works. Type "c" holds sub-categories, type "w" is a work that holds
 * performances.
 */
public class CategoryCA {
	String id;
	String name;
	String type;
	/**
	 * Each instance starts with its own empty lists, and the getters return them uncopied.
	 * Whatever a caller adds through GetCategoryList or GetPerformanceListList lands here.
	 */
	List<CategoryCA> categoryList = new ArrayList<CategoryCA>();
	List<PerformanceCA> performanceList = new ArrayList<PerformanceCA>();
	
	public CategoryCA(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String GetId() {
		return this.id;
	}
	
	public String GetName() {
		return this.name;
	}
	
	public String GetType() {
		return this.type;
	}

	public List<CategoryCA> GetCategoryList() {
		return this.categoryList;
	}
	
	public List<PerformanceCA> GetPerformanceListList() {
		return this.performanceList;
	}
}
