/*
 * Lists contacts already sorted by sortLetters, showing a letter header above the first contact of
 * each letter, and lets the user toggle contacts by tapping them. The adapter is its own
 * item-click listener. Selection is kept in selectedPhones, which getView reads to draw the check
 * mark, and in selectedContacts, which callers read back. It also answers SectionIndexer queries
 * for an A–Z plus # index.
 */
package com.brineto.gossip.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brineto.gossip.R;
import com.brineto.gossip.helper.ContactHelper;
import com.brineto.gossip.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, SectionIndexer {
	private List<ContactHelper.SortModel> list = null;
	private Character[] sections;
	private LayoutInflater inflater;
	/**
	 * Selection is keyed by phone number, so contacts that share a number show the same check
	 * state.
	 */
	private Set<String> selectedPhones;
	private ArrayList<ContactHelper.SortModel> selectedContacts;

	public ContactAdapter(List<ContactHelper.SortModel> list, LayoutInflater inflater) {
		this.inflater = inflater;
		this.list = list;
		this.selectedContacts = new ArrayList<ContactHelper.SortModel>();
		this.selectedPhones = new HashSet<String>();
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 */
	public void updateListView(List<ContactHelper.SortModel> list) {
		// Only the rows change; both selection collections are kept, so choices survive a new or
		// filtered list.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		// list must be non-null from the constructor on.
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, final ViewGroup parent) {
		final ContactHelper.SortModel mContent = list.get(position);
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = this.inflater.inflate(R.layout.contact_item, parent, false);
			viewHolder.title = (TextView) view.findViewById(R.id.title);
			viewHolder.name = (TextView) view.findViewById(R.id.name);
			viewHolder.number = (TextView) view.findViewById(R.id.number);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);
		View titleBlock = view.findViewById(R.id.title_block);
		// The header appears only on the first row with this first letter. For sortLetters A, A,
		// B: row 0 finds A first at 0 and shows the header, row 1 also finds 0 and hides it, and
		// row 2 finds B at 2 and shows it.
		if (position == getPositionForSection(section)) {
			titleBlock.setVisibility(View.VISIBLE);
			viewHolder.title.setText(mContent.sortLetters);
		} else {
			titleBlock.setVisibility(View.GONE);
		}
		viewHolder.name.setText(this.list.get(position).name);
		viewHolder.number.setText(this.list.get(position).number);
		// Check state is set on every bind, because a recycled view may still carry another
		// contact's state.
		if (selectedPhones.contains(this.list.get(position).number)) {
			setViewSelected(view, true);
		} else {
			setViewSelected(view, false);
		}

		return view;

	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
		return list.get(position).sortLetters.charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// Linear scan from the top; returns -1 when no contact starts with that character.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).sortLetters;
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public Object[] getSections() {
		// Built on first call and cached: 26 letters, then # at index 26.
		if (sections == null) {
			sections = new Character[27];
			for (int i = 0; i < 26; i++) {
				sections[i] = (char) ('A' + i);
			}
			sections[26] = '#';
		}
		return sections;
	}

	final static class ViewHolder {
		TextView title;
		TextView name;
		TextView number;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactHelper.SortModel sortModel = list.get(position);
		String num = sortModel.number;
		// Toggles both collections together so they stay in step, and updates the tapped row
		// directly rather than refreshing the whole list.
		if (selectedPhones.contains(num)) {
			selectedPhones.remove(num);
			selectedContacts.remove(sortModel);
			setViewSelected(view, false);
		} else {
			selectedPhones.add(num);
			selectedContacts.add(sortModel);
			setViewSelected(view, true);
		}
	}

	private void setViewSelected(View view, boolean selected) {
		View check = view.findViewById(R.id.contact_select);
		if (selected) {
			ViewUtil.showView(check, false);
		} else {
			ViewUtil.invisibleView(check, false);
		}
	}

	public Set<String> getSelectedPhoneNumbers() {
		// Returns the live set, so changes a caller makes alter what getView draws.
		return this.selectedPhones;
	}

	public ArrayList<ContactHelper.SortModel> getSelectedContacts() {
		return selectedContacts;
	}
}
