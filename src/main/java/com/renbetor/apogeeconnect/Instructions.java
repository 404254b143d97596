/*
 * Shows the quick start guide by loading the HTML held in the quick_start_guide string resource
 * into a WebView, under a fixed title.
 */
package com.renbetor.apogeeconnect;

import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class Instructions extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_instructions);
      setTitle("Quick Start Guide");

      WebView webView = (WebView) findViewById(R.id.instructions_text_view);

      Resources res = getResources();
      String text = res.getString(R.string.quick_start_guide);

      // The text is loaded as HTML, so its markup is rendered rather than shown literally.
      webView.loadData(text, "text/html; charset=UTF-8", "UTF-8");
    }
}
