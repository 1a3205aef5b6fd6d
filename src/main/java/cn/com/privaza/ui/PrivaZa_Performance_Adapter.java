/*
 * List adapter for the performances of one category, each row showing the album label, a cover
 * image and at most two performers. The category is taken from PrivaZaActivity once, in the
 * constructor, and getCount and getView both read its performance list. A missing cover is fetched
 * on a new thread through HttpOperationCA.GetPerformanceImage, keyed by the row position, and
 * shows once the list draws that row again.
 */
package cn.com.privaza.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.privaza.entity.CategoryCA;
import cn.com.privaza.entity.PerformanceCA;
import cn.com.privaza.entity.PerformerCA;
import cn.com.privaza.http.HttpOperationCA;

public class PrivaZa_Performance_Adapter extends BaseAdapter {
	
	Context mContext;
	public CategoryCA CurrentCategory;

	public PrivaZa_Performance_Adapter(Context context) {
		mContext = context;
		// Captured once, so later changes to the activity's CurrentCategory reach this adapter
		// only if this field is reassigned; the context has to be a PrivaZaActivity.
		CurrentCategory = ((PrivaZaActivity)mContext).CurrentCategory;
	}

	@Override
	public int getCount() {
  		return CurrentCategory.GetPerformanceListList().size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Holds the six row views, found once per inflated row and reused through the tag.
	 */
	static class ViewHoder {
		ImageView performance_image;
		TextView performance_title;
		
		TextView performance_pname;
		TextView  performance_ename;
		TextView performance_ptype;
		TextView performance_etype;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoder hoder = null;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.adapter_classical_archives_performance, null);

			hoder = new ViewHoder();
			hoder.performance_image = (ImageView) convertView
					.findViewById(R.id.performance_image);
			hoder.performance_title = (TextView) convertView.findViewById(R.id.performance_title);
			hoder.performance_pname =  (TextView) convertView.findViewById(R.id.performance_pname);
			hoder.performance_ename =  (TextView) convertView.findViewById(R.id.performance_ename);
			hoder.performance_ptype =  (TextView) convertView.findViewById(R.id.performance_ptype);
			hoder.performance_etype =(TextView) convertView.findViewById(R.id.performance_etype);
			
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}

		final PerformanceCA performance = CurrentCategory.GetPerformanceListList().get(position);
		hoder.performance_title.setText(performance.GetAlbumLabel());
		
		if (performance.GetImage() != null) {
			hoder.performance_image.setImageBitmap(performance.GetImage());
		} else {
			// Cleared so a recycled row does not show another performance's cover.
			hoder.performance_image.setImageBitmap(null);
			// A fetch is started whenever the row is drawn without an image but with a URI; the
			// position is passed as the index of the performance.
			if (performance.GetImageUri() != null) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						performance.SetIsGettingBitmap(true);
						HttpOperationCA.GetPerformanceImage(position, mContext);
					}

				});
				thread.start();
			}
			
		}
		
		// With no performer, all four performer fields are hidden; INVISIBLE keeps their space, so
		// rows keep the same height.
		if(performance.GetPerformer()==null){
			hoder.performance_pname.setVisibility(View.INVISIBLE);
			hoder.performance_ename.setVisibility(View.INVISIBLE);
			hoder.performance_ptype.setVisibility(View.INVISIBLE);
			hoder.performance_etype.setVisibility(View.INVISIBLE);
		}
		else{
			hoder.performance_pname.setVisibility(View.VISIBLE);
			hoder.performance_ptype.setVisibility(View.VISIBLE);
			// Exactly one performer hides the second name and type pair; any other count shows it.
			if(performance.GetPerformer().GetNumber()==1){
				hoder.performance_ename.setVisibility(View.INVISIBLE);
				hoder.performance_etype.setVisibility(View.INVISIBLE);
			}
			else{
				hoder.performance_ename.setVisibility(View.VISIBLE);
				hoder.performance_etype.setVisibility(View.VISIBLE);
			}
			// At most two performers are written. For example, GetNumber 3 fills pairs 0 and 1 and
			// leaves the third out, and GetNumber 0 writes no text at all.
			for(int i=0;i<performance.GetPerformer().GetNumber()&&i<2;i++){
				if(i==0){
					hoder.performance_pname.setText(performance.GetPerformer().GetDetailInfo().get(i).GetName());
					hoder.performance_ptype.setText(performance.GetPerformer().GetDetailInfo().get(i).GetType());
				}else{
					hoder.performance_ename.setText(performance.GetPerformer().GetDetailInfo().get(i).GetName());
					hoder.performance_etype.setText(performance.GetPerformer().GetDetailInfo().get(i).GetType());
				}
			}
			
		}

		return convertView;
	}

	
	
}
