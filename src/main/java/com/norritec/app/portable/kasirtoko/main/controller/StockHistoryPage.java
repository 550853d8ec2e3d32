/*
 * Shows one product's stock history in a full-screen dialog and lets the user open a row's
 * transaction or delete a stock row that has no transaction. open builds the dialog, and its
 * onBuildDone callback wires the list, the row popup and the scroll listener before it loads the
 * first page. dataLoad, dataOlder and deleteStock all work through the stockHistoryAdapter field
 * that this callback creates, so they must only run after open has built the dialog. Results go
 * back to the caller through OnHistory: onClick when a transaction is chosen, and onDelete with
 * the product returned after a stock row is removed.
 */
package com.norritec.app.portable.kasirtoko.main.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norritec.app.portable.kasirtoko.R;
import com.norritec.app.portable.kasirtoko.adapter.StockHistoryAdapter;
import com.norritec.app.portable.kasirtoko.database.CartDataSource;
import com.norritec.app.portable.kasirtoko.model.Cart;
import com.norritec.app.portable.kasirtoko.model.Product;
import com.norritec.mymaterial.app.Confirm;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.listener.ListViewListener;
import com.norritec.mymaterial.widget.ListView;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.mymaterial.widget.TextView;
import com.norritec.mypopup.MyPopup;
import com.norritec.mypopup.MyPopupItem;

import java.util.LinkedList;

public class StockHistoryPage {
    Context mContext;
    /**
     * Created inside onBuildDone and shared with the private loaders, so it is null until open has
     * built the dialog; each later open replaces it with a new empty adapter.
     */
    StockHistoryAdapter stockHistoryAdapter;
    ProgressView progressView;

    public StockHistoryPage(Context context) {
        this.mContext = context;
    }

    public void open(final Product product, final OnHistory onHistory) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Riwayat Stok " + product.getName());

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Each downward scroll asks for the next page, starting after the rows
                        // already shown.
                        dataOlder(product.getUxid());
                    }
                });
                stockHistoryAdapter = new StockHistoryAdapter(mContext, R.layout.a_stock_history_adapter, new LinkedList<Cart>());

                listView.setAdapter(stockHistoryAdapter);

                final  MyPopup myPopupOption = new MyPopup(mContext);

                myPopupOption.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(MyPopup source, int pos, int actionId) {
                        // actionId is used as the adapter position, because the popup item was
                        // built with the tapped row's index i; picking the item shown for row 4
                        // reads getItem(4).
                        String actionValue = source.getMyPopupItem(pos).getValue();
                        Cart curItem = stockHistoryAdapter.getItem(actionId);
                        if(actionValue.equals("transaction_view")){
                            onHistory.onClick(curItem.getType(), curItem.getTransactionUxid());
                            // The dialog closes only when leaving for a transaction; after a
                            // delete it stays open with the row removed.
                            dialog.dismiss();
                        }

                        if(actionValue.equals("stock_delete")){
                            new Confirm(mContext).open("Yakin ingin hapus stok?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    // deleteStock removes the row from storage and from the list,
                                    // and the product it returns is handed to the caller.
                                    Product deletedProduct = deleteStock(curItem);
                                    onHistory.onDelete(deletedProduct);
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }

                    }
                });

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Cart curItem = stockHistoryAdapter.getItem(i);
                        // Rows tied to a transaction offer only viewing that transaction, and rows
                        // with no transaction uxid offer only deletion, so a row carrying a
                        // transaction uxid never reaches deleteStock through this popup.
                        if(!TextUtils.isEmpty(curItem.getTransactionUxid())){
                            // The single popup instance is reused, so it is cleared before each
                            // fill and holds only the option for the row just tapped.
                            myPopupOption.clear();
                            MyPopupItem option = new MyPopupItem(i, "transaction_view", "Lihat Transaksi");
                            myPopupOption.addMyPopupItem(option);

                            myPopupOption.show(view);
                        }else {
                            myPopupOption.clear();
                            MyPopupItem option = new MyPopupItem(i, "stock_delete", "Hapus");
                            myPopupOption.addMyPopupItem(option);

                            myPopupOption.show(view);
                        }
                    }
                });

                dataLoad(product.getUxid());

            }
        };

        builder.contentView(R.layout.pg_stock_history_page);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    private void dataLoad(String productUxid) {
        // Clears first so that a load starts from offset 0 with an empty list instead of appending
        // to earlier results.
        stockHistoryAdapter.clear();
        CartDataSource cartDS = new CartDataSource(mContext);
        cartDS.open();
        LinkedList<Cart> carts = cartDS.listStockHistoryPart(productUxid, 0);
        cartDS.close();

        for(int i = 0; i < carts.size(); i++){
            Cart cart = carts.get(i);
            // A record whose uxid is already listed is passed to update rather than added again.
            if(stockHistoryAdapter.exists(cart.getUxid())){
                stockHistoryAdapter.update(cart);
            } else {
                stockHistoryAdapter.add(cart);
            }
        }
    }

    private void dataOlder(String productUxid) {
        // The offset is the number of rows already shown: with 20 rows listed, the query starts at
        // 20 and skips what is on screen.
        int offset = stockHistoryAdapter.getCount();
        CartDataSource cartDS = new CartDataSource(mContext);
        cartDS.open();
        LinkedList<Cart> carts = cartDS.listStockHistoryPart(productUxid, offset);
        cartDS.close();

        for(int i = 0; i < carts.size(); i++){
            Cart cart = carts.get(i);
            if(stockHistoryAdapter.exists(cart.getUxid())){
                stockHistoryAdapter.update(cart);
            } else {
                stockHistoryAdapter.add(cart);
            }
        }
    }

    private Product deleteStock(Cart cart) {
        CartDataSource cartDS = new CartDataSource(mContext);
        cartDS.open();
        Product product = cartDS.deleteStockHistory(cart);
        cartDS.close();
        // The row is removed from the adapter by uxid only after the data source call, so the list
        // shows the deletion only once storage has been changed.
        stockHistoryAdapter.delete(cart.getUxid());
        return product;
    }

    public interface OnHistory{
        public void onDelete(Product product);
        public void onClick(String type, String transactionUxid);
    }

}
