package si.pelmetra.diet2go.adapters;

import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for data that arrives page by page. While a further page loads, the pending
 * layout is shown as a footer of the fragment's list, so rows, counts and items are always data.
 */
public abstract class EndlessListAdapter<T> extends BaseAdapter {

	/** A next page is asked for when the last visible row is this close to the end. */
	private static final int THRESHOLD = 3;

	private final ListFragment fragment;
	private final int pendingLayoutResId;
	private final List<T> data = new ArrayList<T>();
	private boolean isLoadingData = false;
	private View pendingView = null;

	public EndlessListAdapter(ListFragment fragment, int pendingLayoutResId) {
		this.fragment = fragment;
		this.pendingLayoutResId = pendingLayoutResId;
	}

	/** Row view of the data item at position. */
	public abstract View doGetView(int position, View convertView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return doGetView(position, convertView, parent);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(T item) {
		data.add(item);
	}

	public void remove(int position) {
		data.remove(position);
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

	/** The backing list itself; changes to it show after notifyDataSetChanged(). */
	public List<T> getData() {
		return data;
	}

	public void setIsLoadingData(boolean loading) {
		if (fragment.getView() != null) {
			ListView list = fragment.getListView();
			if (pendingView != null) list.removeFooterView(pendingView);
			pendingView = null;
			if (loading) {
				pendingView = LayoutInflater.from(fragment.getActivity()).inflate(pendingLayoutResId, list, false);
				list.addFooterView(pendingView, null, false);
			}
		}
		isLoadingData = loading;
		notifyDataSetChanged();
	}

	/**
	 * True when no page is loading, the list has rows and the visible rows reach near its end.
	 */
	public boolean shouldRequestNextPage(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		return !isLoadingData && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - THRESHOLD;
	}
}
