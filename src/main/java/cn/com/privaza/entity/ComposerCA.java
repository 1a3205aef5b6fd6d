/*
 * Holds one composer parsed from the creator list. The constructor sets the id, display name and
 * image URL. A Bitmap, a loading flag and a category list are filled in later through setters, and
 * each setter replaces its field wholesale.
 */
package cn.com.privaza.entity;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ComposerCA {
	String id;
	String imageUrl;
	String name;
	Bitmap imageBitmap;
	/**
	 * Starts false and changes only through SetIsGettingBitmap; as a boxed Boolean it becomes null
	 * if null is passed there.
	 */
	Boolean IsGettingImage = false;
	List<CategoryCA> categoryList = new ArrayList<CategoryCA>();
	
	public ComposerCA(String id, String name, String imageUri) {
		this.id = id;
		this.imageUrl = imageUri;
		this.name = name;
	}

	public String GetId() {
		return this.id;
	}
	
	public String GetImageUri() {
		return this.imageUrl;
	}
	
	public String GetName() {
		return this.name;
	}
	
	public Bitmap GetImageBitmap() {
		return this.imageBitmap;
	}
	
	public Boolean GetIsGettingBitmap() {
		return this.IsGettingImage;
	}

	public List<CategoryCA> GetCategoryList() {
		return categoryList;
	}
	
	public void SetId(String id) {
		this.id = id;
	}
	
	public void SetImageUri(String imageUri) {
		this.imageUrl = imageUri;
	}
	
	public void SetName(String name) {
		this.name = name;
	}
	
	public void SetImageBitmap(Bitmap bmp) {
		this.imageBitmap = bmp;
	}
	
	public void SetIsGettingBitmap(Boolean isget) {
		this.IsGettingImage = isget;
	}
	
	/**
	 * Swaps the list reference rather than copying into it, so a list taken earlier from
	 * GetCategoryList is no longer the one held here.
	 */
	public void SetCategory(List<CategoryCA> category) {
		this.categoryList = category;
	}
}
