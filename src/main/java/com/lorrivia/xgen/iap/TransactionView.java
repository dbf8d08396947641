/*
 * Builds the purchase dialog from the purchase_layout resource and offers setters for its title,
 * description, disclaimer, price button, icon and progress state. Clicks on the IAP button and the
 * cancel button go to one OnTransactionViewListener, which the caller sets after construction. The
 * icon is fetched from a URL on a background AsyncTask and applied when decoding succeeds. One
 * Dialog is created in init and returned, configured, by getTransctionViewDialog.
 */
package com.lorrivia.xgen.iap;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrivia.xgen.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class TransactionView {
    private View rootView = null;
    private TextView tvTitle = null;
    private TextView tvDescription = null;
    private ImageView imgvIcon = null;
    private IAPButton iapButton = null;
    private View cancelButton = null;
    private TextView tvDisclaimer = null;
    private View progressView = null;
    private View mainContainer = null;

    private Context context = null;
    private Dialog dialog = null;

    private OnTransactionViewListener mOnTransactionViewListener = null;

    public TransactionView(Context context) {
        this.context = context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        // Inflated with no parent, since the dialog becomes its container through setContentView
        // at the end of init.
        rootView = View.inflate(context, R.layout.purchase_layout, null);

        Log.d("Unity Lorrivia", rootView.toString());

        if (dialog == null) {
            dialog = new Dialog(context);
        }

        if (rootView == null) {
            Log.d("Unity Lorrivia", "Unable to find root view");
        }

        // Every view is looked up once here, and the setters below assume these IDs exist in the
        // layout.
        mainContainer = rootView.findViewById(R.id.purchase_layout_main_container);
        imgvIcon = (ImageView) rootView.findViewById(R.id.purchase_layout_item_image);
        tvTitle = (TextView) rootView.findViewById(R.id.purhcase_layout_item_title_text_view);
        tvDescription = (TextView) rootView.findViewById(R.id.purhcase_layout_item_description);
        tvDisclaimer = (TextView) rootView.findViewById(R.id.purhcase_layout_dislaimer_text_view);
        iapButton = (IAPButton) rootView.findViewById(R.id.purhcase_layout_iAPButton);
        cancelButton = rootView.findViewById(R.id.purhcase_layout_cancel_button);
        progressView = rootView.findViewById(R.id.purchase_layout_progress_layout);

        // Clicks made before a listener is set are ignored. The button itself is passed so the
        // listener can read its current status.
        iapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnTransactionViewListener != null) {
                    mOnTransactionViewListener.onIAPButtonClick(iapButton);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnTransactionViewListener != null) {
                    mOnTransactionViewListener.onCloseViewClick(v);
                }
            }
        });

        // Done last, after the click listeners are attached to views inside rootView.
        dialog.setContentView(rootView);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Every call marks the dialog non-cancelable and sets its title, so back presses and outside
     * taps do not close it. It closes only through dismiss, as closeTransactionDialog does.
     */
    public Dialog getTransctionViewDialog() {
        if (dialog == null) {
            dialog = new Dialog(context);
        }

        dialog.setCancelable(false);
        dialog.setTitle(R.string.label_lorrivia);

        return dialog;
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setDescription(String description) {
        tvDescription.setText(description);
    }

    public void setDislaimer(String disclaimer) {
        tvDisclaimer.setText(disclaimer);
    }

    public void setIAPButtonText(String text) {
        iapButton.setText(text);
    }

    /**
     * Each call starts its own loader task, and the image appears only when that task finishes.
     */
    public void setIconUrl(String url) {
        SimpleImageLoader loader = new SimpleImageLoader(url, imgvIcon);
        loader.execute();
    }

    public void setIAPButtonStatus(IAPButton.IAPButtonStatus iapButtonStatus) {
        iapButton.setButtonStatus(iapButtonStatus);
    }

    /**
     * Swaps the main content for the progress layout; hideProgressView reverses both visibilities.
     */
    public void showProgressView() {
        mainContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgressView() {
        progressView.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
    }

    public void setOnTransactionViewListener(OnTransactionViewListener listener) {
        mOnTransactionViewListener = listener;
    }

    /**
     * Implemented in ResponseReceiver, where it sends the confirm and buy requests and reports a
     * cancel.
     */
    public interface OnTransactionViewListener {

        public void onIAPButtonClick(IAPButton button);

        public void onCloseViewClick(View v);
    }

    /**
     * Static and holding only the URL and the target view, so it keeps no reference to the
     * enclosing TransactionView.
     */
    protected static class SimpleImageLoader extends AsyncTask<Void, Void, Bitmap> {

        private ImageView imageView = null;
        private String url = null;

        public SimpleImageLoader(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            InputStream is = null;

            try {
                URL aURL = new URL(url);
                is = (InputStream) aURL.getContent();
                // The stream is decoded before the finally block closes it; decodeStream returns
                // null for data it cannot decode.
                return BitmapFactory.decodeStream(is);
            } catch (MalformedURLException e) {
                Logger.printStackTrace(e);
            } catch (IOException e) {
                Logger.printStackTrace(e);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Logger.printStackTrace(e);
                    }
                }
            }
            // Any caught failure, including a malformed URL, ends here with null.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // Runs on the UI thread; a null bitmap leaves the image view unchanged.
            if ((bm != null) && (imageView != null)) {
                imageView.setImageBitmap(bm);
            }
        }
    }
}
