/*
 * Feeds a list of book app items to an Android adapter view, one row per item. getView reuses a
 * recycled row or inflates the bookapp_item layout. It then fills the row's icon, label and theme
 * text colour through a small wrapper that finds each child view on first use. A null item list
 * shows as empty.
 */
package com.zensara.model.apps;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensara.erielts.R;
import com.zensara.theme.Theme;

import java.util.List;

public class GradientAdapter extends BaseAdapter {
	List<BookappItem> childs = null;
	Context mContext;
	
	public GradientAdapter( Context context, List<BookappItem> items ) {
		super();
		
		childs = items;
		mContext = context;
	}

	class GradientWrapper {
		View row = null;
		LinearLayout ll = null;
		ImageView ib = null;
		TextView tv = null;

		GradientWrapper( View row ) {
			this.row = row;
		}

		LinearLayout getLinearLayout() {
			if( ll == null )
				ll = (LinearLayout)row.findViewById(R.id.ll);
			return ll;
		}
		
		ImageView getImageView() {
			if( ib == null )
				ib = (ImageView)row.findViewById(R.id.ItemImage);
			return ib;
		}

		TextView getTextView() {
			if (tv == null)
				tv = (TextView) row.findViewById(R.id.ItemText);
			return tv;
		}
	}
	
	public View getView( int position, View convertView, ViewGroup parent ) {
		View row = convertView;
		
		if( row == null ) {
			LayoutInflater inflater = LayoutInflater.from( mContext );
			row = inflater.inflate(R.layout.bookapp_item, null);
		}

		// A new wrapper is made on every call, so its cached view lookups last only for this one
		// binding.
		GradientWrapper wrapper = new GradientWrapper( row );

		if( childs != null ) {
			BookappItem appItem = childs.get( position );
			// Zero means no background resource, so the row's current background is left as it is.
			int res = appItem.backgroundResource();
			if( res != 0 )
			    row.setBackgroundResource(appItem.backgroundResource());
			 Uri img = appItem.img();
			 // Items with no image file on disk show the default icon.
			 if( img == null )
				 wrapper.getImageView().setImageResource(R.drawable.app_default_icon);
			 else
		     	 wrapper.getImageView().setImageURI(img);
		    wrapper.getTextView().setText(appItem.name() );
		    Theme.Data theme = Theme.instance().getData();
		    wrapper.getTextView().setTextColor( theme.contentListTextColor );

		}

		return row;
	}
	public int getCount() {
		return childs != null ? childs.size() : 0;
	}
	public Object getItem(int position) {
		return childs!=null ? childs.get(position) : null;
	}
	public long getItemId(int position) {
		// The row id is the hash of the item's string id; a position past the end gives 0.
		return childs.size()>position ? childs.get(position).id().hashCode() : 0;
	}
	
};
