/*
 * Opens the inherited search screen with fixed extras taken from this screen's own intent.
 */
package com.brabevia.kmeditor.shopping;

import android.os.Bundle;

import com.brabevia.kmeditor.tagdetails.SearchForActivity;

/**
 * 购买标签纸("ids"=1)或打印机("ids"=2)：按 "content"（适用的打印机等）在商城中查找商品，列表同商品搜索。
 */
public class PurchasePaperOrEquipmenActivity extends SearchForActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String content = getIntent().getStringExtra("content");
        // The extras are set before super.onCreate so they are in place when the parent's onCreate
        // runs. A missing "content" becomes an empty "sarchefor".
        getIntent().putExtra("type", "2");
        getIntent().putExtra("sarchefor", content == null ? "" : content);
        super.onCreate(savedInstanceState);
    }
}
