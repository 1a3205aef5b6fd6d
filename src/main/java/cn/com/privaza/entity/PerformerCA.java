/*
 * Groups the performers of one performance: a count and a list of detail entries, each holding an
 * id, name and type string.
 */
package cn.com.privaza.entity;

import java.util.ArrayList;
import java.util.List;

public class PerformerCA {
	/**
	 * A non-static inner class, so every instance needs an enclosing PerformerCA; the parser
	 * creates a throwaway one just for that.
	 */
	public class _DetailInfo {
		String id;
		String name;
		String type;
		
		public String GetId() {
			return this.id;
		}
		
		public String GetName() {
			return this.name;
		}
		
		public String GetType() {
			return this.type;
		}
		
		public void SetId(String id) {
			this.id = id;
		}
		
		public void SetName(String name) {
			this.name = name;
		}
		
		public void SetType(String type) {
			this.type = type;
		}
	}
	int number;
	List<_DetailInfo> DetailInfoList = new ArrayList<_DetailInfo>();
	public PerformerCA() {
		
	}
	
	public PerformerCA(int number, List<_DetailInfo> DetailInfoList){
		this.number = number;
		this.DetailInfoList = DetailInfoList;
	}
	
	public int GetNumber() {
		return this.number;
	}
	
	public List<_DetailInfo> GetDetailInfo() {
		return this.DetailInfoList;
	}
}
