/*
 * Binds an Item to a TransactionView: the constructor fills the view from the item, and the
 * setters keep the item and the view in step. The remaining methods pass button state, progress,
 * and dialog show and close calls on to the view.
 */
package com.lorrivia.xgen.iap;

import android.app.Dialog;

public class TransactionController {
    private Item item = null;
    private TransactionView transactionView = null;

    public TransactionController(Item item, TransactionView transactionView) {
        this.item = item;
        this.transactionView = transactionView;

        init();
    }

    private void init() {
        transactionView.setTitle(item.getTitle());
        // The button label is the item's price.
        transactionView.setIAPButtonText(item.getPrice());
        transactionView.setDescription(item.getDescription());
        transactionView.setIconUrl(item.getIconUrl());
    }

    public void setTitle(String title) {
        item.setTitle(title);
        transactionView.setTitle(title);
    }

    public void setDescription(String description) {
        item.setDescription(description);
        transactionView.setDescription(description);
    }

    /**
     * Only the view changes here; the item is left as it is.
     */
    public void setDislaimer(String disclaimer) {
        transactionView.setDislaimer(disclaimer);
    }

    public void setIconUrl(String url) {
        item.setIconUrl(url);
        transactionView.setIconUrl(url);
    }

    /**
     * The button status lives in the view's IAPButton; the controller keeps no copy of it.
     */
    public void setIAPButtonStatus(IAPButton.IAPButtonStatus iapButtonStatus) {
        transactionView.setIAPButtonStatus(iapButtonStatus);
    }

    public void showProgressView() {
        transactionView.showProgressView();
    }

    public void hideProgressView() {
        transactionView.hideProgressView();
    }

    /**
     * run() is called directly, so the dialog is shown on the calling thread before this method
     * returns.
     */
    public void triggerTransactionDialog() {
        UIShowDialog ui = new UIShowDialog();
        ui.run();
    }

    public void setOnTransactionViewListener(TransactionView.OnTransactionViewListener listener) {
        transactionView.setOnTransactionViewListener(listener);
    }

    public void closeTransactionDialog() {
        if (transactionView.getTransctionViewDialog() != null ) {
            transactionView.getTransctionViewDialog().dismiss();
        }
    }

    private class UIShowDialog implements Runnable {

        @Override
        public void run() {
            Dialog dialog = transactionView.getTransctionViewDialog();
            dialog.show();
        }

    }
}
