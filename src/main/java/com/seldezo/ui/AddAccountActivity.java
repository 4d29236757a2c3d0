/*
 * Offers three choices — create an account, sign in to an existing one, or sign in to a work
 * account. Each choice starts SignupActivity or SigninActivity for a result, passing the welcome
 * flag and a context string. onStartupComplete fills in the localized button texts and the upsell
 * line from the contact view. It runs from onCreate, again on every onResume and on event 127.
 * Results from the child screens are translated into this screen's own result before it finishes,
 * which is how AccountsActivity decides whether to open the main screen.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.events.Event;
import app.text2.Strings;

import com.lanrinex.pocid.R;
import com.seldezo.client.core.Analytics;
import com.seldezo.platform.App;
import com.seldezo.platform.ImageUtils;
import com.seldezo.platform.PlatformService;

@SuppressLint("Registered")
public class AddAccountActivity extends SeldezoActivity {

    private Button newAccountButton;
    private Button existingAccountButton;
    private Button workAccountButton;
    private TextView upsellView;
    private boolean welcome = false;
    /**
     * Non-null only when a contact view exists. Its presence alone decides whether the upsell line
     * is visible.
     */
    private Clickify.Span.OnSpanClickHandler upsellSpanListener;

    @Override
    protected void onStartupComplete() {
        Strings strings = App.getNetworkFactory();
        setTitle(strings.getString("add_account_title"));
        newAccountButton.setText(strings.getString("add_account_new"));
        existingAccountButton.setText(strings.getString("add_account_existing"));
        workAccountButton.setText(strings.getString("add_account_atwork"));

        upsellSpanListener = null;
        PlatformService cv = App.getContactView();
        if (cv != null) {
            upsellSpanListener = new AddAccountSpanClickListener(this, cv);
            String upsellText = cv.getUpsellText();
            if (!ImageUtils.isEmpty(upsellText)) {
                // The text is set only when upsellText is non-empty. With an empty text the view
                // can still be visible, showing whatever it held before.
                Clickify.setClickifiedText(upsellView, upsellText, null, upsellSpanListener);
            }
        }

        // INVISIBLE, not GONE, so the upsell line keeps its space in the layout.
        upsellView.setVisibility((upsellSpanListener != null) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setData(Event event) {
        super.setData(event);
        int type = event.getType2();
        switch (type) {
            case 127:
                onStartupComplete();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result 2 is passed on as 2, while 5 and 7 both become 9. Any other result leaves this
        // screen open.
        if (resultCode == 2) {
            setResult(2);
            disableWindowAnimations();
            finish();
        } else if (resultCode == 5) {
            setResult(9);
            disableWindowAnimations();
            finish();
        } else if (resultCode == 7) {
            setResult(9);
            disableWindowAnimations();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);

        PlatformService cv = App.getContactView();
        if (cv != null) {
            cv.setActive(false);
        }

        // Read intent extras.
        Intent intent = getIntent();
        welcome = intent.getBooleanExtra("welcome", false);

        newAccountButton = (Button)findViewById(R.id.add_account_new);
        existingAccountButton = (Button)findViewById(R.id.add_account_existing);
        workAccountButton = (Button)findViewById(R.id.add_account_zellowork);
        upsellView = (TextView)findViewById(R.id.add_account_consumer_upsell);

        // The new-account flow uses request 6. Both sign-in flows use request 10.
        newAccountButton.setOnClickListener((v) -> {
            Intent intent1 = new Intent(v.getContext(), SignupActivity.class);
            intent1.putExtra("welcome", welcome);
            intent1.putExtra("context", "add_account");
            startActivityForResult(intent1, 6);
        });

        existingAccountButton.setOnClickListener((v) -> {
            Intent intent12 = new Intent(v.getContext(), SigninActivity.class);
            intent12.putExtra("welcome", welcome);
            intent12.putExtra("context", "add_account");
            startActivityForResult(intent12, 10);
        });

        // work
        workAccountButton.setOnClickListener((v) -> {
            Intent intent1 = new Intent(v.getContext(), SigninActivity.class);
            intent1.putExtra("mesh", true);
            intent1.putExtra("welcome", welcome);
            intent1.putExtra("context", "add_account_zellowork_btn");
            // A missing target activity is swallowed, so the tap simply does nothing.
            try {
                startActivityForResult(intent1, 10);
            } catch (ActivityNotFoundException ex) {
                // ignored
            }
        });

        // The button block and the work button are sized to the inner profile-picture size.
        ListViews.setViewWidth(findViewById(R.id.add_account_buttons), SeldezoActivity.getProfilePictureInnerSize());
        ListViews.setViewWidth(workAccountButton, SeldezoActivity.getProfilePictureInnerSize());

        onStartupComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is dropped on destroy so it no longer holds the contact view.
        upsellSpanListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            finish();
            KeyboardUtils.hideKeyboard(this);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen("/AddAccount", null);
        // Rebuilds the texts on every resume. On first display they are therefore set twice, once
        // from onCreate and once here.
        onStartupComplete();
    }
}
