/*
 * Shows a grouped settings list in which each row gets a rounded-corner background matching its
 * place in its section. setItemState builds a position-to-shape map from the section sizes the
 * subclass reports, and getView applies that map, showing a header only on each section's first
 * row. Rows 2 and 3 hold the device-status and shutdown-timer switches. getView stores their
 * buttons and detail views in fields so that handleStatusChanged and handleTimingChanged can
 * update them later, which means getView must have bound those rows first. The Context must
 * implement View.OnClickListener, because it receives every row button's clicks.
 */
package cn.com.valrera.wifimusic.object;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.upgrade.DLNAValreraProtocol;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public abstract class DLNARoundListViewAdapter extends BaseAdapter {
	
	/**
	 * Keys read from each item map; values pass through String.valueOf, so a missing key shows the
	 * text "null".
	 */
	public static final String ITEM_TEXT 	  = "item_text";
	public static final String ITEM_DETAILS = "item_details";
	
	private final int TOP_ROUND 	 		 = 1;	// 顶部圆角
	private final int BOTTOM_ROUND	 	 = 2;	// 底部圆角
	private final int NO_ROUND 				 = 3; // 无圆角
	private final int TOP_AND_BOTTOM_ROUND = 4; // 顶部和底部圆角
	
	List<Map<String, Object>> mItemList = null;			 // 所有列表显示的内容
	Map<Integer, Integer>	mItemStateMap = null; // 每个列表需要显示圆角的情况
	List<String> mHeaderList = null;		// header 的内容(如果没有 header 则为 null)
	Context mContext = null;						// 上下文
	private WiFiMusicApp app = null;
	
	/**
	 * Set only when getView binds row 2; the status handler and getStatusTextView depend on that.
	 */
	private Button mStatusButton = null;		// 状态的圆角按钮
	private TextView mStatusTextView = null;
	/**
	 * Mirrors whether the switch_on drawable is shown, so callers can read the switch state
	 * without inspecting the view.
	 */
	private boolean mStatusBtnIsOn = false;
	
	/**
	 * Set only when getView binds row 3.
	 */
	private Button mTimingButton = null;		// 定时的圆角按钮
	private TextView mTimingTextView = null;
	private boolean mTimingBtnIsOn = false;
		
	public DLNARoundListViewAdapter(List<Map<String, Object>> itemList, Context context, List<String> headerList, WiFiMusicApp app) {
		mItemList = itemList;
		mContext  = context;
		mItemStateMap = new HashMap<Integer, Integer>();
		mHeaderList = headerList;
		this.app = app;
		// Runs from the constructor, so the subclass's numberOfRowsInSection() and
		// numberOfSections() are called before the subclass's own fields are assigned. They
		// must not depend on those fields.
		setItemState();
	}
	
	@Override
	public int getCount() {
		return mItemList == null ? 0 : mItemList.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the row's map; callers needing data must index mItemList
		// themselves.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public boolean getStatusBtnIsOn() {
		return mStatusBtnIsOn;
	}
	
	public boolean getTimingBtnIsOn() {
		return mTimingBtnIsOn;
	}
	
	public TextView getStatusTextView() {
		return mStatusTextView;
	}
	
	public TextView getTimingTextView() {
		return mTimingTextView;
	}
	
	// status: -1 未知, 1 正常
	public void handleStatusChanged(byte status){
		// Unknown status disables the switch and clears its text. Any other status enables it, and
		// it reads as on only for DEVICE_ON; every other value shows off with the "closed" text.
		if(status == DLNAPlayerDevice.INVALID_STATUS) {
			mStatusButton.setEnabled(false);
			mStatusButton.setBackgroundResource(R.drawable.switch_off);
			mStatusTextView.setText("");
			this.mStatusBtnIsOn = false;
		} else {
			mStatusButton.setEnabled(true);
			mStatusBtnIsOn = status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON ? true : false;
			mStatusButton.setBackgroundResource(mStatusBtnIsOn ? R.drawable.switch_on : R.drawable.switch_off);
			mStatusTextView.setText(status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON ? DLNAStrings.getString(R.string.normal) : DLNAStrings.getString(R.string.closed));
		}
	}
	
	public void handleTimingChanged(int timeToShutdown){
		Log.i("WiFiMusic", "-----timeToShutdown : " + timeToShutdown);
		// -2 disables the switch, -1 leaves it enabled but off, and any other value turns it on
		// and shows that value formatted by DLNAConstant.getPositionText.
		if(timeToShutdown == -2) {// 断开连接
			this.mTimingButton.setEnabled(false);
			this.mTimingButton.setBackgroundResource(R.drawable.switch_off);
			this.mTimingTextView.setText("");
			this.mTimingBtnIsOn = false;
		} else if(timeToShutdown == -1) {// 没有定时
			this.mTimingButton.setEnabled(true);
			this.mTimingButton.setBackgroundResource(R.drawable.switch_off);
			this.mTimingTextView.setText("");
			this.mTimingBtnIsOn = false;
		} else {// 定时
			this.mTimingButton.setEnabled(true);
			this.mTimingButton.setBackgroundResource(R.drawable.switch_on);
			this.mTimingTextView.setText(DLNAConstant.getPositionText(timeToShutdown));
			this.mTimingBtnIsOn = true;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder = null;
		// The holder is created and the click listener attached only on inflation; recycled views
		// reuse both through the tag.
		if(null == convertView){
			hoder = new ViewHoder();
			convertView = View.inflate(mContext, R.layout.item_dlnasettings, null);
			hoder.itemHeader = (TextView)convertView.findViewById(R.id.settings_section_header);
			hoder.itemLayout = (LinearLayout)convertView.findViewById(R.id.settings_item_layout);
			hoder.itemText	 = (TextView)convertView.findViewById(R.id.settings_item_text);
			hoder.itemDetails  = (TextView)convertView.findViewById(R.id.settings_item_details);
			hoder.itemButton = (Button)convertView.findViewById(R.id.settings_item_button);
			hoder.itemButton.setOnClickListener((View.OnClickListener)mContext);
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder)convertView.getTag();
		}
		// Unboxing fails if position has no entry, so setItemState must have covered every item
		// index.
		int state = mItemStateMap.get(position);
		Map<String, Object> data = mItemList.get(position);
		hoder.itemText.setText(String.valueOf(data.get(ITEM_TEXT)));
		hoder.itemDetails.setText(String.valueOf(data.get(ITEM_DETAILS)));
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Rows that do not start a section are pulled up 2 px over the row above; the TOP and
		// TOP_AND_BOTTOM cases reset this to 0.
		layout.setMargins(0, -2, 0, 0);
		switch (state) {
		case TOP_ROUND: // 顶部圆角
			layout.setMargins(0, 0, 0, 0);
			hoder.itemHeader.setVisibility(View.VISIBLE);
			hoder.itemLayout.setLayoutParams(layout);
			hoder.itemLayout.setBackgroundResource(R.drawable.style_item_top_round);
			break;
		case BOTTOM_ROUND: // 底部圆角
			hoder.itemHeader.setVisibility(View.GONE);
			hoder.itemLayout.setBackgroundResource(R.drawable.style_item_bottom_round);
			hoder.itemLayout.setLayoutParams(layout);
			break;
		case NO_ROUND: // 无圆角
			hoder.itemHeader.setVisibility(View.GONE);
			hoder.itemLayout.setLayoutParams(layout);
			hoder.itemLayout.setBackgroundResource(R.drawable.style_item_no_round);
			break;
		case TOP_AND_BOTTOM_ROUND: // 顶部和底部圆角
			layout.setMargins(0, 0, 0, 0);
			hoder.itemHeader.setVisibility(View.VISIBLE);
			hoder.itemLayout.setBackgroundResource(R.drawable.style_item_bottom_and_top_round);
			hoder.itemLayout.setLayoutParams(layout);
			break;
		default:
			break;
		}
		// The header text is filled only on a section's first row and cleared otherwise, because
		// recycled views may still carry an old header.
		if(mHeaderList != null && (state == TOP_ROUND || state == TOP_AND_BOTTOM_ROUND)) {
			String header = mHeaderList.get(getHeaderIndexForPosition(position));
			hoder.itemHeader.setText(header);
		} else {
			hoder.itemHeader.setText("");
		}
		
		hoder.itemButton.setTag(position);
		LinearLayout.LayoutParams buttonParams = (android.widget.LinearLayout.LayoutParams) hoder.itemButton.getLayoutParams();
		// Positions 2 and 3 are fixed as the status and timer switches and get a full-size 90x31
		// dp button.
		if(position == 2 || position == 3) {
			buttonParams.width = DLNAConstant.dip2px(mContext, 90.0F);
			buttonParams.height = DLNAConstant.dip2px(mContext, 31.0F);
			hoder.itemButton.setClickable(true);
			hoder.itemButton.setFocusable(true);
			
			DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) this.app.getCurrentDeviceObject(false);
			// With no current device the status is taken as -1, and the label turns light grey
			// when the status is INVALID_STATUS.
			byte status = curPlayer == null ? -1 : curPlayer.status;
			hoder.itemText.setTextColor(status == DLNAPlayerDevice.INVALID_STATUS ? Color.LTGRAY : Color.BLACK);
			
			if(position == 2) {// 状态
				this.mStatusButton = hoder.itemButton;
				this.mStatusTextView = hoder.itemDetails;
				this.handleStatusChanged(status);
			} else { // 定时
				this.mTimingButton = hoder.itemButton;
				this.mTimingTextView = hoder.itemDetails;
				// The timer shows the disconnected state (-2) unless the device is on; only then
				// is the device's own timeToShutdown read.
				int timeToShutDown = -2;
				if(status == DLNAValreraProtocol.DeviceStatus.DEVICE_ON) {
					timeToShutDown = curPlayer.timeToShutdown;
				}
				this.handleTimingChanged(timeToShutDown);
			}
		} else {
			// Other rows get a 20x20 button sized in raw pixels, not dp, drawn with the details
			// background.
			buttonParams.width = 20;
			buttonParams.height = 20;
			if(position == 4 || position == 5) {
				DLNAPlayerDevice curPlayer = (DLNAPlayerDevice) this.app.getCurrentDeviceObject(false);
				byte status = curPlayer == null ? -1 : curPlayer.status;
				boolean isEnable = status != DLNAPlayerDevice.INVALID_STATUS;
				hoder.itemText.setTextColor(isEnable ? Color.BLACK : Color.LTGRAY);
				// 设备未知时按钮可点击，拦截该项的点击
				hoder.itemButton.setClickable(!isEnable);
				hoder.itemButton.setFocusable(!isEnable);
			} else {
				// Plain rows never take clicks on their button.
				hoder.itemText.setTextColor(Color.BLACK);
				hoder.itemButton.setClickable(false);
				hoder.itemButton.setFocusable(false);
			}
			hoder.itemButton.setBackgroundResource(R.drawable.settings_item_details);
		}
		return convertView;
	}
	
	// 根据界面显示的数据源，进行设置每个列表 item 对应圆角
	public void setItemState() {
		// Example: sections of 1 and 3 rows with 4 items give 0 TOP_AND_BOTTOM, 1 TOP, 2 NO, 3
		// BOTTOM. The method returns early when there are no sections or no items.
		int sectionSum = numberOfSections();
		if(sectionSum == 0 || mItemList.size() == 0) {
			return;
		}
		int itemStart = 0;
		for (int i = 0; i < sectionSum; i++) {
			int itemSum = numberOfRowsInSection(i);
			for (int j = 0; j < itemSum; j++) {
				// Once items run out, each remaining section breaks at its first row, so no keys
				// past the last item are written.
				if(itemStart == mItemList.size()) {
					break;
				}
				if(j == 0 && itemSum == 1) {
					mItemStateMap.put(itemStart++, TOP_AND_BOTTOM_ROUND);
				} else {
					if(j == 0) {
						mItemStateMap.put(itemStart++, TOP_ROUND);
					} else if(j == itemSum - 1) {
						mItemStateMap.put(itemStart++, BOTTOM_ROUND);
					} else {
						mItemStateMap.put(itemStart++, NO_ROUND);
					}
				}
			}
		}
		// When the list ends inside a section (for example, a 3-row section but only 2 items,
		// giving TOP, NO), the last shown item is closed off: TOP becomes TOP_AND_BOTTOM and NO
		// becomes BOTTOM.
		boolean topRound = true;
		int lastState = mItemStateMap.get(itemStart - 1);
		if(lastState == TOP_ROUND || lastState == NO_ROUND) {
			mItemStateMap.put(itemStart - 1, lastState == TOP_ROUND ? TOP_AND_BOTTOM_ROUND : BOTTOM_ROUND);
			topRound = false;
		}
		// Items beyond all declared sections form one extra group. For example, sections totalling
		// 4 rows with 7 items give items 4, 5, 6 as TOP, NO, BOTTOM, and a single extra item gets
		// TOP_AND_BOTTOM.
		int leftOver = mItemList.size() - itemStart;
		if (itemStart == mItemList.size()) {
			return;
		}
		for (int i = 0; i < leftOver; i++) {
			if (leftOver == 1) {
				mItemStateMap.put(itemStart++, TOP_AND_BOTTOM_ROUND);
				break;
			}
			if (i == 0 && topRound) {
				mItemStateMap.put(itemStart++, TOP_ROUND);
			} else if (i == leftOver - 1) {
				mItemStateMap.put(itemStart++, BOTTOM_ROUND);
			} else {
				mItemStateMap.put(itemStart++, NO_ROUND);
			}
		}
	}
	
	/**
	 * Returns the first section whose running row total exceeds position. With sizes 1 and 3,
	 * position 2 gives totals 1 and then 4, so the result is 1. Positions past every section
	 * return sectionSum, so mHeaderList then needs an entry for the extra group.
	 */
	private int getHeaderIndexForPosition(int position){
		int sectionSum = numberOfSections();
		int sumCount = 0;
		for (int i = 0; i < sectionSum; i++) {
			int itemSum = numberOfRowsInSection(i);
			sumCount += itemSum;
			if(sumCount > position) {
				return i;
			}
		}
		return sectionSum;
	}

	/**
	 * Caches a row's child views in its tag, so findViewById runs only when a row is inflated.
	 */
	static class ViewHoder {
		TextView  itemHeader;
		LinearLayout itemLayout;
		TextView  itemText;
		TextView itemDetails;
		Button itemButton;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Shapes are recomputed before the list redraws so that they match the current item count.
		setItemState();
		super.notifyDataSetChanged();
	}
	
	public abstract int numberOfSections();
	
	/**
	 * The row counts may total fewer than the item count; any extra items fall into one trailing
	 * group.
	 */
	public abstract int numberOfRowsInSection(int section);
}
