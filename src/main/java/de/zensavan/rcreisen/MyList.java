/*
 * Shows the entries of arrList as checkboxes in a list that a search box narrows, and tracks which
 * boxes are checked. initList builds one CheckBox per entry, tagged with its index. It also builds
 * an adapter whose isEmpty rebuilds the visible subset from the shared filter field. Typing writes
 * filter and sets the adapter again, so the list queries it afresh. max selects single choice (1,
 * where checking a box unchecks the previous one) or a cap on how many boxes may be checked.
 * arrList must hold the entries before onCreate reaches initList, since every array is sized from
 * it.
 */
package de.zensavan.rcreisen;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MyList extends Activity {

  public static String newline = System.getProperty("line.separator");
  
  protected ListView lista;
  protected Button btNext;
  protected ListAdapter adapter;
  /**
   * Search text shared with the adapter, which lowercases it; an empty string shows every entry.
   */
  protected String filter = "";
  protected Integer max = 1;

  private EditText txtSearch;
		
	protected String[] arrList;
	/**
	 * Parallel to arrList: arrView[i] is the CheckBox for arrList[i], which getSelected and the
	 * filter loop rely on.
	 */
	protected View[] arrView;
	
    protected int list_layout = android.R.layout.simple_list_item_1;

	private View.OnClickListener onClick;
  protected LinearLayout freeLayout;
	/**
	 * Used only when max is 1: the box checked last, which is unchecked when another box gets
	 * checked.
	 */
	protected CheckBox lastSel;
  /**
   * Black placeholder that getView returns for positions past the end of the filtered list.
   */
  private View empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    setContentView(R.layout.mylist);
		init();
	}

	private void init() {
    txtSearch = (EditText) findViewById(R.id.txtSearch);
    lista = (ListView) findViewById(R.id.mylist);
		btNext = (Button) findViewById(R.id.btOK);
    freeLayout = (LinearLayout) findViewById(R.id.free);
		// initList has to run before the watcher is added, because the watcher sets adapter, which
		// initList creates.
		initList();
    txtSearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String prefix = txtSearch.getText().toString();
        filter = prefix;
        // The adapter keeps no observers, so setting it again is what makes the ListView call
        // getCount, and therefore isEmpty and the rebuild, with the new filter.
        lista.setAdapter(adapter);
      }
    });
		btNext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				btNext.setTextColor(Color.GREEN);
				// Returning false leaves the touch unconsumed, so the button still gets its normal
				// press and click handling.
				return false;
			};
		});
	}

  private void initList() {
    empty = new View(this);
    empty.setBackgroundColor(Color.BLACK);

    onClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        if (cb.isChecked()) {
          // Single-choice mode: the previously checked box is cleared before this one becomes
          // lastSel.
          if (max == 1) {
            if (lastSel != null) {
              lastSel.setChecked(false);
            }
            lastSel = cb;
          } else {
            // The count already includes the box just checked, so with max 3, checking a fourth
            // box gives size 4 > 3 and that box is unchecked again.
            if (getSelected().size() > max) {
              cb.setChecked(false);
              Toast.makeText(getApplicationContext(), getString(R.string.max3airports), Toast.LENGTH_SHORT).show();
            }
          }
        }
        lista.postInvalidate();
      }
    };
    final float scale = getResources().getDisplayMetrics().density;
    // Converts 40 dp to pixels with rounding; at density 2.0 that is 40*2+0.5 = 80.5, truncated to
    // 80.
    int pxPadding = (int) (40 * scale + 0.5f);
    arrView = new CheckBox[arrList.length];
    for (Integer i = 0; i < arrList.length; i++) {
      arrView[i] = new CheckBox(this);
      arrView[i].setPadding(pxPadding, 0, 0, 0);
      // The tag is the entry's index in arrList, which getItemId and getItem read back after
      // filtering has shifted positions.
      arrView[i].setTag(i);
      ((CheckBox) arrView[i]).setText(arrList[i]);
      arrView[i].setOnClickListener(onClick);
    }
    adapter = new ListAdapter() {
      // Starts as "*", so the first isEmpty call sees a difference from filter and builds the
      // list.
      String mFilter = "*";
      List<View> list = new ArrayList<View>();

      @Override
      public void unregisterDataSetObserver(DataSetObserver observer) {

      }

      @Override
      public void registerDataSetObserver(DataSetObserver observer) {

      }

      // Rebuilds the filtered view list whenever the filter string has changed
      @Override
      public boolean isEmpty() {
        // Lowercasing here and lowercasing each entry below make matching case-insensitive.
        filter = filter.toLowerCase();
        if (mFilter == null)
          mFilter = "*";
        // Every call, the one that rebuilds too, reports whether the list has no rows.
        if (mFilter != filter) {
          list.clear();
          mFilter = filter;
          if (mFilter.length() == 0) {
            for (View v : arrView) {
              list.add(v);
            }
          } else {
            Integer index = 0;
            for (String t : arrList) {
              if (t.toLowerCase().contains(mFilter)) {
                // index follows the position in arrList, so the CheckBox that belongs to the
                // matching text is the one added.
                list.add(arrView[index]);
              }
              index++;
            }
          }
        }
        return list.size() == 0;
      }

      @Override
      public boolean hasStableIds() {
        return false;
      }

      @Override
      public int getViewTypeCount() {
        return 1;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= list.size()) {
          return empty;
        }
        return list.get(position);
      }

      @Override
      public int getItemViewType(int position) {
        return 0;
      }

      @Override
      public long getItemId(int position) {
        if (position >= list.size()) {
          return -1;
        } else {
          return (Integer) list.get(position).getTag();
        }
      }

      @Override
      public Object getItem(int position) {
        return arrList[(Integer) list.get(position).getTag()];
      }

      @Override
      public int getCount() {
        // isEmpty runs first, so the filtered list is rebuilt before its size is read.
        return isEmpty() ? 0 : list.size();
      }

      @Override
      public boolean isEnabled(int position) {
        if (position < list.size()) {

        }
        return true;
      }

      @Override
      public boolean areAllItemsEnabled() {
        return true;
      }
    };

    lista.setAdapter(adapter);
  }

  protected List<Integer> getSelected() {
    // Returns the arrList indices of the checked boxes in ascending order, whether or not they are
    // visible under the current filter.
    List<Integer> r = new ArrayList<Integer>();
    for (int i=0;i<arrList.length;i++) {
      if (((CheckBox)arrView[i]).isChecked()) {
        r.add(i);
      }
    }
    return r;
  }
}
