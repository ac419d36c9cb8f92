/*
 * Walks a purchase through the shop screens against the local server started by ServerStandIn: log
 * in, save a delivery address, open a product, buy it, pick the address, raise the quantity and
 * place the order. The server's "receivers" and "orders" tables are read through Accounts.table to
 * check what the screens sent. A second test checks the decimal helpers that keep totals exact.
 */
package com.brabevia.kmeditor.shopping;

import static com.brabevia.kmeditor.personal.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.Accounts;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    @Test
    public void threeOfAProductAreOrderedUnpaidAtTheComputedPriceToANewAddress() throws Exception {
        // data holds the server's tables and content holds the files it serves, such as the
        // product JSON.
        File data = tmp.newFolder(), content = tmp.newFolder();
        new File(content, "products").mkdirs();
        Files.write(new File(content, "products/2001.json").toPath(), ("{\"productName\":\"热敏标签纸\",\"originalPrice\":\"39.9\","
                + "\"discountPrice\":\"29.9\",\"price\":\"29.9\",\"expressFee\":\"0\",\"mark\":\"2\"}").getBytes(StandardCharsets.UTF_8));
        ServerStandIn.start(ServerStandIn.PORT, data, content);
        // Logs in with the same phone number as the consignee; the returned id must appear on the
        // order.
        String userId = Accounts.loginOnServer(data, "13800000006");

        // a delivery address: the form, its city picker, save
        Intent form = new Intent(RuntimeEnvironment.getApplication(), AddBNewAddressActivity.class).putExtra("isNewAddress", "0");
        AddBNewAddressActivity add = Robolectric.buildActivity(AddBNewAddressActivity.class, form).setup().get();
        ((EditText) add.findViewById(R.id.et_consignee_name)).setText("王五");
        ((EditText) add.findViewById(R.id.et_consignee_phone)).setText("13800000006");
        ((EditText) add.findViewById(R.id.et_detailed_address)).setText("1号楼");
        add.findViewById(R.id.tv_selection_of_provinces).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picked text is set by a posted task, so the looper is drained before reading it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("北京市北京市东城区", ((TextView) add.findViewById(R.id.tv_selection_of_provinces)).getText().toString());
        add.findViewById(R.id.btn_save_address).performClick();
        // The address is saved by a server call, so the test waits until the receivers table has a
        // row.
        waitFor(() -> Accounts.table(data, "receivers").size() > 0);

        // the product page, buy now
        Intent product = new Intent(RuntimeEnvironment.getApplication(), CommodityShoppingActivity.class)
                .putExtra("id", "2001").putExtra("PaperOrPrinters", "0");
        CommodityShoppingActivity page = Robolectric.buildActivity(CommodityShoppingActivity.class, product).setup().get();
        TextView price = page.findViewById(R.id.tv_show_discountPrice);
        // The product page loads its price from the server; the screen shows the discount price
        // once the reply has arrived.
        waitFor(() -> "29.9".equals(price.getText().toString()));
        page.findViewById(R.id.btn__shopping_mall).performClick();
        // Buy now opens the purchase confirmation.
        assertEquals(ConfirmPurchaseActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // the address list: pick the saved address, which opens the confirmation with it
        AddressManagementActivity addresses = Robolectric.buildActivity(AddressManagementActivity.class).setup().get();
        ListView list = addresses.findViewById(R.id.lv_address);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_getAddress).performClick();
        Intent confirm = shadowOf(addresses).getNextStartedActivity();
        ConfirmPurchaseActivity buy = Robolectric.buildActivity(ConfirmPurchaseActivity.class, confirm).setup().get();
        buy.findViewById(R.id.ll_plus_confirm).performClick();
        buy.findViewById(R.id.ll_plus_confirm).performClick();
        // Two taps on plus raise the quantity from 1 to 3, and 3 × 29.9 gives 89.7.
        assertEquals("89.7", ((TextView) buy.findViewById(R.id.tv_total_price)).getText().toString());
        buy.findViewById(R.id.ll_place_order).performClick();
        // Placing the order writes to the server, so the test waits until the orders table has an
        // entry.
        waitFor(() -> Accounts.table(data, "orders").size() > 0);

        JsonObject order = Accounts.table(data, "orders").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(userId, order.get("userId").getAsString());
        assertEquals("3", order.get("number").getAsString());
        assertEquals("89.7", order.get("payMoney").getAsString());
        // A new order is stored unpaid, with state 待付款.
        assertEquals("待付款", order.get("state").getAsString());
        assertEquals("王五", order.get("receiverName").getAsString());
    }

    @Test
    public void orderPriceIsExactInDecimals() {
        // Plain double arithmetic gives 3 × 0.1 = 0.30000000000000004, so the helper must round to
        // decimal to return 0.3.
        assertEquals("0.3", String.valueOf(ConfirmPurchaseActivity.multiplyDecimal(3, 0.1)));
        // Subtracting one unit of 29.9 from the 89.7 total must give 59.8 exactly.
        assertEquals("59.8", String.valueOf(ConfirmPurchaseActivity.subtractDecimal(89.7, 29.9)));
    }
}
