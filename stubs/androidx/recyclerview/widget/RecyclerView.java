// Stand-in for androidx.recyclerview's RecyclerView (not on Maven Central): a scrolling
// vertical list that builds one row from its Adapter's view holder for every item.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView
{
	private final LinearLayout rows;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows);
	}
	public void setAdapter(Adapter adapter)
	{
		this.adapter = adapter;
		adapter.recyclerView = this;
		refresh();
	}
	public void setLayoutManager(LinearLayoutManager layoutManager)
	{
	}
	public void setItemAnimator(DefaultItemAnimator animator)
	{
	}
	public void scrollToPosition(final int position)
	{
		if (position >= 0 && position < rows.getChildCount())
		{
			post(new Runnable() {
				public void run() {
					scrollTo(0, rows.getChildAt(position).getTop());
				}
			});
		}
	}
	@SuppressWarnings("unchecked")
	void refresh()
	{
		rows.removeAllViews();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			// Every item gets a new holder with view type 0 and nothing is recycled, unlike
			// RecyclerView, which reuses holders and asks getItemViewType.
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			adapter.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder>
	{
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
		public abstract void onBindViewHolder(VH holder, int position);
		public abstract int getItemCount();
		public final void notifyItemInserted(int position)
		{
			// Rebuilds every row, where RecyclerView adds only the new one.
			notifyDataSetChanged();
		}
		public final void notifyDataSetChanged()
		{
			if (recyclerView != null)
			{
				recyclerView.refresh();
			}
		}
	}

	public abstract static class ViewHolder
	{
		public final View itemView;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}
	}
}
