/*
 * Stand-in for CommonsWare's cwac-merge MergeAdapter (com.commonsware.cwac.merge), with only the
 * members the app calls: one list adapter made of pieces in the order added. A piece is either
 * a single view (a row that is disabled, so it cannot be clicked) or a whole ListAdapter, whose
 * changes are passed on. Positions count every row, views included.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter
{
	private final List<Object> pieces = new ArrayList<Object>();

	private final DataSetObserver observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	};

	public void addView(View view)
	{
		pieces.add(view);
	}

	public void addAdapter(ListAdapter adapter)
	{
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
	}

	private static int count(Object piece)
	{
		return piece instanceof View ? 1 : ((ListAdapter) piece).getCount();
	}

	private static int typeCount(Object piece)
	{
		return piece instanceof View ? 1 : ((ListAdapter) piece).getViewTypeCount();
	}

	/** Index of the piece that holds this position; the position is then this minus offset(). */
	private int pieceAt(int position)
	{
		int i = 0;
		while (position >= count(pieces.get(i)))
		{
			position -= count(pieces.get(i));
			i++;
		}
		return i;
	}

	private int offset(int piece)
	{
		int offset = 0;
		for (int i = 0; i < piece; i++)
			offset += count(pieces.get(i));
		return offset;
	}

	@Override
	public int getCount()
	{
		return offset(pieces.size());
	}

	@Override
	public Object getItem(int position)
	{
		int p = pieceAt(position);
		Object piece = pieces.get(p);
		return piece instanceof View ? piece : ((ListAdapter) piece).getItem(position - offset(p));
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int p = pieceAt(position);
		Object piece = pieces.get(p);
		return piece instanceof View ? (View) piece
		        : ((ListAdapter) piece).getView(position - offset(p), convertView, parent);
	}

	@Override
	public int getViewTypeCount()
	{
		int types = 0;
		for (Object piece : pieces)
			types += typeCount(piece);
		return Math.max(types, 1);
	}

	/** Each piece has its own range of view types, so rows never get another piece's view. */
	@Override
	public int getItemViewType(int position)
	{
		int p = pieceAt(position);
		Object piece = pieces.get(p);
		int base = 0;
		for (int i = 0; i < p; i++)
			base += typeCount(pieces.get(i));
		if (piece instanceof View)
			return base;
		int type = ((ListAdapter) piece).getItemViewType(position - offset(p));
		return type < 0 ? type : base + type;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		int p = pieceAt(position);
		Object piece = pieces.get(p);
		return !(piece instanceof View) && ((ListAdapter) piece).isEnabled(position - offset(p));
	}
}
