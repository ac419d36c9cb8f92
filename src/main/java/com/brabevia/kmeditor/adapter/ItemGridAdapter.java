/*
 * Shows a grid of image-and-title tiles and opens a detail screen for the tapped tile. Each tile's
 * map supplies a Bitmap under img and a title under text. Its mark value picks the target: "1"
 * opens the template detail screen, "2" opens the shopping screen, and any other value makes the
 * tap do nothing. The tapped id is also kept in the public selectedId field.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.cloud.KMModelDetailsShowActivity;
import com.brabevia.kmeditor.shopping.CommodityShoppingActivity;

import java.util.List;
import java.util.Map;

public class ItemGridAdapter extends BaseAdapter {
	private Context context;

    private List<Map<String, Object>> items;//包括模板和商品信息
    /**
     * Set only on a tap, to the id of the last tapped tile, and null until then.
     */
    public String selectedId;
    public ItemGridAdapter(List<Map<String, Object>> items, Context context) {
    	this.context = context;
    	this.items = items;
    }
 
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, null);
			holder = new GridViewHolder();
			holder.imageView = convertView.findViewById(R.id.iv_gridview);
			holder.nameText = convertView.findViewById(R.id.tv_gridview_name);
			holder.itemLayout = convertView.findViewById(R.id.ll_gridview_item);
			
			convertView.setTag(holder);
		}else {
			holder = (GridViewHolder) convertView.getTag();
		}

		// img must be a Bitmap or null, otherwise the cast throws ClassCastException.
		holder.imageView.setImageBitmap((Bitmap) items.get(position).get("img"));
		holder.nameText.setText(items.get(position).get("text").toString());

		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

					if(items.get(position).get("mark").toString().equals("1")) {
						Intent intent = new Intent(context, KMModelDetailsShowActivity.class);
						// id is cast, so it must be stored as a String.
						selectedId = (String) items.get(position).get("id");
						intent.putExtra("id", selectedId);
						// zone is passed as an empty string from this entry point.
						intent.putExtra("zone", "");
						context.startActivity(intent);
					}else if(items.get(position).get("mark").toString().equals("2")) {
						Intent intent;
						// A size of "0" sends PaperOrPrinters "0" and any other size sends "1".
						// Apart from that, both branches build the same intent.
						if(items.get(position).get("size").toString().equals("0")){
							intent = new Intent(context, CommodityShoppingActivity.class);
							selectedId = (String) items.get(position).get("id");
							intent.putExtra("id", selectedId);
							intent.putExtra("PaperOrPrinters","0");
						}else{
							intent = new Intent(context, CommodityShoppingActivity.class);
							selectedId = (String) items.get(position).get("id");
							intent.putExtra("id", selectedId);
							intent.putExtra("PaperOrPrinters","1");
						}
						context.startActivity(intent);
					}

			}
		});

		return convertView;
	}

	static class GridViewHolder{
		ImageView imageView;
		TextView nameText;
		LinearLayout itemLayout;
	}
}
