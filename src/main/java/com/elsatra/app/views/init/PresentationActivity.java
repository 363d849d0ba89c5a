/*
 * Shows an introduction screen with HTML-formatted text and two choices. One button opens an
 * external web page with ACTION_VIEW, which the system hands to an app such as a browser. The
 * other opens WelcomeActivity with a fade and closes this screen.
 */
package com.elsatra.app.views.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsatra.app.R;

public class PresentationActivity extends Activity implements View.OnClickListener {

    private Context context;
    private Button getSmartButton;
    private Button noThanksButton;
    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_presentation);
        context = this;
        textView= (TextView)findViewById(R.id.presentation_textView);
        String h = getString(R.string.get_your_isg_today);

        // The overload that takes FROM_HTML_MODE_LEGACY exists only from API 24 (N). Older
        // versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(h,Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(h));
        }

        getSmartButton = (Button)findViewById(R.id.get_isg_button);
        noThanksButton = (Button)findViewById(R.id.no_thanks_button);
        getSmartButton.setOnClickListener(this);
        noThanksButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        if(view == getSmartButton)
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.gate-vendor.example"));
            startActivity(i);
        }
        else if(view == noThanksButton)
        {
            startActivity(new Intent(this.context, WelcomeActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Finishing here means the back button from WelcomeActivity does not return to this
            // screen.
            finish();
        }
    }

}
