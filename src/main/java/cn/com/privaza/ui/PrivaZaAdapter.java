/*
 * Adapter for a three-level drill-down list: composers from the global composerList, then the
 * categories of one composer, then either the sub-categories or the performances of one category.
 * PageCount selects the level, and CurrentPageType chooses between the two kinds of deeper page.
 * SetPageCount has to run before the list is redrawn, because getCount and getView index into the
 * lists it copies. Rows are recycled through a ViewHoder kept in the view's tag. A composer's
 * missing image is fetched on a new thread through HttpOperationCA.GetCreatorsImage, keyed by the
 * row position.
 */
package cn.com.privaza.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.privaza.entity.CategoryCA;
import cn.com.privaza.entity.ComposerCA;
import cn.com.privaza.entity.PerformanceCA;
import cn.com.privaza.global.ConstantCA;
import cn.com.privaza.http.HttpOperationCA;

public class PrivaZaAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Depth of the page: 0 for composers, 1 for one composer's categories, and anything above 1
	 * for the contents of CurrentCategory.
	 */
	int PageCount = 0;
	public ComposerCA CurrentComposer;
	public CategoryCA CurrentCategory;
	int CurrentPageType; // "2" category page, otherwise performance page

	public PrivaZaAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Copies the activity's current composer or category into this adapter, so call it before the
	 * list redraws at a new depth. getCount and getView read only these copies. mContext must be a
	 * PrivaZaActivity for the casts.
	 */
	public void SetPageCount(int PageCount) {
		this.PageCount = PageCount;
		// At depth 0 nothing is copied, since composers are read straight from the global list.
		if (PageCount == 1) // categories of the composer
		{
			CurrentComposer = ((PrivaZaActivity) mContext).CurrentComposer;
		} else if (PageCount > 1) // category page
		{
			CurrentCategory = ((PrivaZaActivity) mContext).CurrentCategory;
			CurrentPageType = ((PrivaZaActivity) mContext).CurrentPageType;
		}
	}

	@Override
	public int getCount() {
		// The branches here must match getView's, or getView's get(position) can run past the end
		// of the list it reads.
		if (PageCount == 0) // composer page
		{
			return DLNAConstant.app.CAInstance.composerList.size();
		} else if (PageCount == 1) // category(period) page
		{
			return CurrentComposer.GetCategoryList().size();
		} else
		// category page
		{
			if (CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_CategoriesC) // category page
			{
				return CurrentCategory.GetCategoryList().size();
			} else // performance page
			{
				return CurrentCategory.GetPerformanceListList().size();
			}
		}
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed, so getItemAtPosition returns null and callers have to work
		// from the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the two row views, looked up once when a row is inflated.
	 */
	static class ViewHoder {
		ImageView itemImageView;
		TextView itemTextView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoder hoder = null;
		// A fresh row is inflated only when the list has none to recycle; otherwise the holder
		// comes back from the tag.
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.adapter_classical_archives, null);
			hoder = new ViewHoder();
			hoder.itemImageView = (ImageView) convertView
					.findViewById(R.id.creatorImage);
			hoder.itemTextView = (TextView) convertView
					.findViewById(R.id.creatorName);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}

		if (PageCount == 0) // composer
		{
			final ComposerCA composer = DLNAConstant.app.CAInstance.composerList
					.get(position);
			if (composer.GetImageBitmap() != null) {
				hoder.itemImageView.setImageBitmap(DLNAConstant.app.CAInstance.composerList
						.get(position).GetImageBitmap());
			} else {
				// The image is cleared explicitly so a recycled row does not keep the previous
				// composer's picture.
				hoder.itemImageView.setImageBitmap(null);
			}
			if (composer.GetName() != null) {
				hoder.itemTextView.setText(composer.GetName());
			}

			// A fetch starts only for a named composer that has an image URI, no bitmap yet and no
			// fetch marked in progress.
			if (composer.GetName() != null && composer.GetImageUri() != null
					&& composer.GetImageBitmap() == null
					&& composer.GetIsGettingBitmap() == false) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						composer.SetIsGettingBitmap(true);
						// The position doubles as the index into composerList for the download.
						HttpOperationCA.GetCreatorsImage(position, mContext);
					}
				});
				thread.start();
			}
		} else if (PageCount == 1) // category...period
		{
			hoder.itemImageView.setVisibility(View.GONE);
			hoder.itemTextView.setText(CurrentComposer.GetCategoryList()
					.get(position).GetName());
		} else {
			if (CurrentPageType == ConstantCA.ActivityCurrentPageType.PT_CategoriesC) // category
			{
				hoder.itemImageView.setVisibility(View.GONE);
				hoder.itemTextView.setText(CurrentCategory.GetCategoryList()
						.get(position).GetName());

			} else // performance
			{
				hoder.itemImageView.setVisibility(View.GONE);
				if (CurrentCategory.GetPerformanceListList().get(position)
						.GetAlbumLabel() != null) {
					hoder.itemTextView
							.setText(CurrentCategory.GetPerformanceListList()
									.get(position).GetAlbumLabel());
				} else {
					// A performance without an album label shows the literal text "null".
					hoder.itemTextView.setText("null");
				}

			}
		}

		return convertView;
	}

	/**
	 * Fetches the composer image at the index given to execute, then redraws that row's image if
	 * it is still on screen; onPostExecute runs on the UI thread.
	 */
	class GetCreatorImage_AsyncTask extends AsyncTask<Integer, Void, Boolean> {
		int index = 0;

		@Override
		protected Boolean doInBackground(Integer... params) {
			Log.i("1", "GetCreatorImage_AsyncTask,id=" + params[0]);
			// Kept so that onPostExecute knows which row the result belongs to.
			index = params[0];
			Boolean result = HttpOperationCA
					.GetCreatorsImage(params[0], mContext);
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				ListView list = ((PrivaZaActivity) mContext).ac_listview;
				if (index >= list.getFirstVisiblePosition()
						&& index <= list.getLastVisiblePosition()) {
					// Child offset arithmetic: with first visible 5 and index 7, this asks for
					// child 7 - 5 + 1 = 3.
					View view = list.getChildAt(index
							- list.getFirstVisiblePosition() + 1);
					if (view != null) {
						ImageView image = (ImageView) view
								.findViewById(R.id.creatorImage);
						image.setImageBitmap(DLNAConstant.app.CAInstance.composerList
								.get(index).GetImageBitmap());
					}
				}
			}
		}
	}

}
