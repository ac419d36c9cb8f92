/*
 * Binds a list of address maps to rows showing the name, the phone and the address joined with
 * addressExpand. Tapping a row's pick area sends that address to ConfirmPurchaseActivity. Tapping
 * its edit area opens AddBNewAddressActivity with the same fields plus the id. Each map needs
 * non-null "receiverName", "phone", "address", "addressExpand" and "isDefault" values, and "id"
 * for editing. Every value is read with toString, so a missing key throws a NullPointerException.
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

//配置地址列表的适配器，在这里面设置点击事件
public class AddressListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes made by the owner appear on the next bind after
     * notifyDataSetChanged.
     */
    private List<Map<String,Object>> list;
    private Context context;

    public AddressListAdapter(List<Map<String,Object>> list, Context context) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolders holders;
        View view ;

        // A row is inflated only when no recycled view is given, and its child views are cached in
        // the tag. A recycled row reuses the cached holder, so every field below is set again for
        // the new position.
        if (convertView == null) {
            holders = new ViewHolders();
            view = LayoutInflater.from(context).inflate(R.layout.address_list_item,null);
            holders.tv_address_name = (TextView) view.findViewById(R.id.tv_address_name);
            holders.tv_address_phone = (TextView) view.findViewById(R.id.tv_address_phone);
            holders.tv_address_detailed = (TextView) view.findViewById(R.id.tv_address_detailed);
            holders.ll_edit_address= (LinearLayout) view.findViewById(R.id.ll_edit_address);
            holders.ll_getAddress= (LinearLayout) view.findViewById(R.id.ll_getAddress);
            view.setTag(holders);
        }else{
            view = convertView;
            holders = (ViewHolders) view.getTag();
        }
        holders.tv_address_name.setText(list.get(position).get("receiverName").toString());
        holders.tv_address_phone.setText(list.get(position).get("phone").toString());
        // The two parts are joined with no separator. For example, "Main St" and "No. 5" show as
        // "Main StNo. 5".
        holders.tv_address_detailed.setText(list.get(position).get("address").toString()+list.get(position).get("addressExpand").toString());

        //点击事件
        holders.ll_getAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,ConfirmPurchaseActivity.class);
                intent.putExtra("isPretermit","0");
                intent.putExtra("receiverName",list.get(position).get("receiverName").toString());
                intent.putExtra("phone",list.get(position).get("phone").toString());
                intent.putExtra("address",list.get(position).get("address").toString());
                intent.putExtra("addressExpand",list.get(position).get("addressExpand").toString());
                intent.putExtra("isDefault",list.get(position).get("isDefault").toString());
                context.startActivity(intent);
            }
        });
        holders.ll_edit_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,AddBNewAddressActivity.class);
                intent.putExtra("receiverName",list.get(position).get("receiverName").toString());
                intent.putExtra("phone",list.get(position).get("phone").toString());
                intent.putExtra("address",list.get(position).get("address").toString());
                intent.putExtra("addressExpand",list.get(position).get("addressExpand").toString());
                intent.putExtra("isDefault",list.get(position).get("isDefault").toString());
                intent.putExtra("id",list.get(position).get("id").toString());
                intent.putExtra("isNewAddress","1");
                context.startActivity(intent);

            }
        });
        return view;
    }
    /**
     * Caches a row's child views so findViewById runs once per inflated row.
     */
    static class ViewHolders {
        TextView tv_address_name;
        TextView tv_address_phone;
        TextView tv_address_detailed;
        LinearLayout ll_edit_address;
        LinearLayout ll_getAddress;

    }
}
