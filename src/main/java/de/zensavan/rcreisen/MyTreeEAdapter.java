/*
 * Flattens a list of groups into rows, each group followed by its children, and serves those rows
 * to a list view. loadTree fills allElements. search either points elements back at allElements or
 * fills filteredElements with the matching rows and points elements there. Every adapter method
 * reads whichever list elements names at that moment. Groups and children are drawn as two view
 * types: groups are bold and less indented, touching a child greys its text, and touches on groups
 * are consumed.
 */
package de.zensavan.rcreisen;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyTreeEAdapter implements ListAdapter {

	static class Child {

		public String	text;
		public Boolean isGroup;
		public Boolean isSelected;
		public Object tag;

		public Child(String title) {
			this.text = title;
			isGroup = false;
      isSelected = false;
		}
	}

	static class Group extends Child {

		public List<Child>	children;

		public Group(String title) {
      super(title);
			isGroup = true;
			children = new ArrayList<Child>();
		}
	}

	private Context						mContext;
	private List<Group>			groups	= new ArrayList<Group>();
	private List<Child>				allElements		= new ArrayList<Child>();
	private List<Child>				filteredElements	= new ArrayList<Child>();
	/**
	 * The list currently shown; it is either allElements or filteredElements, never a copy.
	 */
	private List<Child>				elements;

	public MyTreeEAdapter(Context context) {
		super();
		mContext = context;
    elements=allElements;
	}

	public void loadTree(List<Group> node) {
		// Appends each group and then its children, which gives the flat order the rows are drawn
		// in.
		groups = node;
		for (Group g : groups) {
			allElements.add(g);
			for (Child c : g.children) {
				allElements.add(c);
			}
		}
	}

	public void search(final String filter) {
		// An empty filter shows the full tree again.
		if (filter.length()==0) {
			elements = allElements;
		}
		else {
			filteredElements.clear();
			String s = filter.toLowerCase();
			for (Group g : groups) {
				// The group is added before its children are tested, so that it stays above any
				// matching child.
				filteredElements.add(g);
				if (g.text.toLowerCase().contains(s)) {
					filteredElements.addAll(g.children);
				}
				else {		
					Boolean isAnyChildMatched=false;
					for (Child c : g.children) {
						if (c.text.toLowerCase().contains(s)) {
							isAnyChildMatched=true;
							filteredElements.add(c);
						}
					}
					if (isAnyChildMatched==false) {
						// With filter "ber", a group "Germany" holding "Berlin" and "Munich" gives
						// the rows Germany, Berlin; if no child matched, the group is taken out
						// again.
						filteredElements.remove(g);
					}
				}			
			}
			elements = filteredElements;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Together with getViewTypeCount returning 2, this makes a recycled convertView always of
		// the same kind, so the padding and typeface set when it was created still fit.
		return elements.get(position).isGroup ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Child e = elements.get(position);
		if (convertView == null) {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			TextView txt = new TextView(mContext);
			txt.setLayoutParams(lp);
			txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			txt.setTextSize(20);
			if (e.isGroup) {
				txt.setTypeface(Typeface.DEFAULT_BOLD);
				txt.setPadding(10, 5, 5, 0);
			}
			else {
				txt.setPadding(20, 5, 5, 0);
			}
			txt.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The tag is set from the row's element on every getView call, so the listener
					// sees the current element even on a recycled view.
					if (((Child) v.getTag()).isGroup) {
						return true;
					}
					((TextView) v).setTextColor(Color.rgb(190, 190, 190));
					return false;
				}
			});

			convertView = txt;
		}
		TextView txt = (TextView) convertView;
		txt.setTag(e);
		if (e.isGroup) {
			txt.setText(e.text);
		}
		else {
			txt.setText("   " + e.text);
		}
    // Both branches set a background, since a recycled view may still show the previous row's
    // colour.
    if (e.isSelected) {
      txt.setBackgroundColor(Color.GREEN);
    }
    else {
      txt.setBackgroundColor(Color.rgb(20, 20, 20));
    }
		return txt;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return elements.size() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
