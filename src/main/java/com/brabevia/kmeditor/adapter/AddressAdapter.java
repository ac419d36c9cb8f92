/*
 * Shows a list of delivery addresses, each held as a string-keyed map, and turns taps on a row
 * into screen launches. getView inflates or reuses a row, fills in the name, the phone and the
 * joined address text, then wires two tap targets. One target sends the address to the purchase
 * confirmation screen and the other opens the address editor. Both listeners read the list when
 * tapped, so they use the list's contents at click time rather than at bind time.
 */
package com.brabevia.kmeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.shopping.AddBNewAddressActivity;
import com.brabevia.kmeditor.shopping.ConfirmPurchaseActivity;

import java.util.List;
import java.util.Map;

public class AddressAdapter extends BaseAdapter {
    private Context context;
    /**
     * Every map must hold non-null values for receiverName, phone, address, addressExpand and
     * isDefault, and also id for editing, because each value is read with toString.
     */
    private List<Map<String, Object>> items;

    public AddressAdapter(List<Map<String, Object>> items, Context context) {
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
        AddressViewHolder holder;
        // A null convertView means there is no row to recycle, so the layout is inflated once and
        // its views are cached in a holder stored as the tag. Reused rows skip the lookups.
        if (convertView == null) {
            holder = new AddressViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.address_list_item, null);
            holder.nameText = convertView.findViewById(R.id.tv_address_name);
            holder.phoneText = convertView.findViewById(R.id.tv_address_phone);
            holder.addressText = convertView.findViewById(R.id.tv_address_detailed);
            holder.editLayout = convertView.findViewById(R.id.ll_edit_address);
            holder.pickLayout = convertView.findViewById(R.id.ll_getAddress);
            convertView.setTag(holder);
        }else {

            holder = (AddressViewHolder) convertView.getTag();
        }

        holder.nameText.setText(items.get(position).get("receiverName").toString());
        holder.phoneText.setText(items.get(position).get("phone").toString());
        // The two address parts are joined with no separator, so "Main St" and "No. 5" show as
        // "Main StNo. 5".
        holder.addressText.setText(items.get(position).get("address").toString() + items.get(position).get("addressExpand").toString());

        // Listeners are set again on every bind because a recycled row may have been bound to
        // another position.
        holder.pickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConfirmPurchaseActivity.class);
                // Picking passes isPretermit "0" and no id, unlike the edit path below.
                intent.putExtra("isPretermit", "0");
                intent.putExtra("receiverName", items.get(position).get("receiverName").toString());
                intent.putExtra("phone", items.get(position).get("phone").toString());
                intent.putExtra("address",items.get(position).get("address").toString());
                intent.putExtra("addressExpand", items.get(position).get("addressExpand").toString());
                intent.putExtra("isDefault", items.get(position).get("isDefault").toString());
                context.startActivity(intent);
            }
        });

        holder.editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddBNewAddressActivity.class);
                intent.putExtra("receiverName", items.get(position).get("receiverName").toString());
                intent.putExtra("phone", items.get(position).get("phone").toString());
                intent.putExtra("address", items.get(position).get("address").toString());
                intent.putExtra("addressExpand", items.get(position).get("addressExpand").toString());
                intent.putExtra("isDefault", items.get(position).get("isDefault").toString());
                intent.putExtra("id", items.get(position).get("id").toString());
                // Editing passes the row's id along with isNewAddress "1" to the editor.
                intent.putExtra("isNewAddress", "1");
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    static class AddressViewHolder{
        TextView nameText;
        TextView phoneText;
        TextView addressText;
        LinearLayout editLayout;
        LinearLayout pickLayout;
    }

}
