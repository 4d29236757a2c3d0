/*
 * Shows a QR code that encodes a link built from the contact or channel name in the launching
 * intent, with a button that exports the image. onCreate reads the extras, builds the views,
 * encodes the bitmap and then calls onStartupComplete, which sets the title and texts from
 * contactName and isChannel. onCreate fills those two fields first, so the order of these steps
 * matters. A size listener on the scroll view squares the code's frame to fit the visible area,
 * hiding the content until the new size is applied. The export button uses the shared bitmap field
 * and does nothing when encoding failed.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.client.core.Logger;
import com.seldezo.core.cache.IconHelper;
import com.seldezo.platform.App;
import com.seldezo.ui.qrcode.QRCodeEncoder;

import app.text2.Strings;
import app.text.TextBuilders;

public class QRCodeDisplayActivity extends SeldezoActivity {

    private ScrollViewEx scrollView;
    private RoundedFrameLayout qrCodeWrapper;
    private ConstrainedButton saveImageButton;
    /**
     * Screen rectangle seen at the last size event; a new event is ignored when the rectangle is
     * unchanged, so the resize work runs once per real change.
     */
    private Rect lastBounds;

    /**
     * Stays empty when the intent lacks either extra, and the title and own-user check then use
     * the empty string.
     */
    private String contactName = "";
    private boolean isChannel = false;

    /**
     * Set only after a successful encode; it stays null after a failure, which disables the export
     * button.
     */
    Bitmap bitmap;

    @Override
    protected void onStartupComplete() {
        Strings strings = App.getNetworkFactory();
        setTitle(contactName);
        String description;
        if (isChannel) {
            description = strings.getString("qr_display_description_channel");
        }
        else {
            // Matching the signed-in user's own name picks the "you" description instead of the
            // generic user text.
            if (contactName.equals(SeldezoClientHelper.getClient().getOwnUsername())) {
                description = strings.getString("qr_display_description_you");
            }
            else {
                description = strings.getString("qr_display_description_user");
            }
        }
        ((TextView)findViewById(R.id.description)).setText(description);
        saveImageButton.setText(strings.getString("qr_display_save_image"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        int contactType = intent.getIntExtra("contact_type", 0);
        // Any other type returns before a layout is set, so no views are found, nothing is encoded
        // and onStartupComplete never runs.
        if (contactType != 0 && contactType != 1) {
            return;
        }

        setContentView(R.layout.activity_qr_display);

        scrollView = findViewById(R.id.scroll);
        qrCodeWrapper = findViewById(R.id.qr_code_wrapper);
        saveImageButton = findViewById(R.id.qr_display_save_image);
        saveImageButton.setOnClickListener(this::onSaveImageClicked);
        IconHelper.setTextIcon(saveImageButton, "ic_save");

        scrollView.setVisibility(View.INVISIBLE);
        // The content is hidden and the resize is posted to the scroll view, so the new size is
        // read after layout and the view reappears only once it is applied.
        scrollView.setEvents((w, h) -> {
            Rect rect = getScreenRect();
            if (rect.equals(lastBounds)) {
                return;
            }
            lastBounds = rect;

            scrollView.setVisibility(View.INVISIBLE);
            scrollView.post(() -> {
                if (!hasDialog()) {
                    return;
                }
                ViewGroup.LayoutParams layoutParams;
                layoutParams = qrCodeWrapper.getLayoutParams();
                if (layoutParams != null) {
                    int largeDimen = ListViews.getDimensionPixelSize(R.dimen.profile_picture_size);
                    int smallDimen = ListViews.getDimensionPixelSize(R.dimen.small_padding);
                    // The side is the smallest of the profile picture size and the scroll view's
                    // width and height. For example, a 300 px profile size and a 280x600 view give
                    // 280, and with 8 px padding the button becomes 280 - 16 = 264 px wide.
                    int size = Math.min(largeDimen, Math.min(scrollView.getWidth(), scrollView.getHeight()));

                    layoutParams.width = size;
                    layoutParams.height = size;

                    ViewGroup.LayoutParams buttonLayoutParams = saveImageButton.getLayoutParams();
                    if (buttonLayoutParams != null) {
                        buttonLayoutParams.width = size - smallDimen * 2;
                    }
                }

                qrCodeWrapper.requestLayout();

                scrollView.requestLayout();
                scrollView.setVisibility(View.VISIBLE);
            });
        });

        bitmap = null;
        String text = "http://link.example";
        // Both extras are needed for a name-specific link; contact type 1 selects the channel
        // form, and 0 selects the user form.
        if (intent.hasExtra("contact_name") && intent.hasExtra("contact_type")) {
            contactName = intent.getStringExtra("contact_name");
            isChannel = contactType == 1;
            if (isChannel) {
                // The name is URI-encoded onto the fixed prefix, so spaces or symbols in a name
                // cannot break the query string.
                text = TextBuilders.INSTANCE.appendUriEncoded(contactName, TextBuilders.newBuilderWith("http://link.example/channels/s?name="));
            }
            else {
                text = TextBuilders.INSTANCE.appendUriEncoded(contactName, TextBuilders.newBuilderWith("http://link.example/users/s?name="));
            }
        }

        try {
            Rect rect = getScreenRect();
            // The code is encoded at the screen's shorter side, for example 1080 for a 1080x1920
            // rectangle.
            bitmap = new QRCodeEncoder(text, Math.min(rect.width(), rect.height())).encode();

            ImageView iv = findViewById(R.id.image_view);
            iv.setImageBitmap(bitmap);
        }
        catch (Throwable e) {
            Logger.e("(QR) Could not encode barcode", e);
        }

        // Called last because it reads contactName and isChannel, which are only set above.
        onStartupComplete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen("/QRCodeDisplayActivity", null);
    }

    public void onSaveImageClicked(View v) {
        // The export task starts only when a bitmap exists.
        if (bitmap != null) {
            new QRCodeExportTask(this, "Export image").start();
        }
    }
}
