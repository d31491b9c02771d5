/*
 * Shows the about screen. It fills the title line from two string resources and makes the
 * developer, support, donate and translator text follow tapped links. It hides the translator rows
 * when the translator string is empty.
 */
package com.fensario.xnubiaui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class AboutFragment  extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.about);

	    final TextView about_tv = (TextView) findViewById(R.id.about_tv);
	    about_tv.setText(getString(R.string.about) + " " + getString(R.string.version));
	    final TextView about_dev = (TextView) findViewById(R.id.about_developers);
	    // LinkMovementMethod lets taps on links inside these TextViews be followed instead of
	    // ignored.
	    about_dev.setMovementMethod(LinkMovementMethod.getInstance());
	    final TextView about_sup = (TextView) findViewById(R.id.about_support);
	    about_sup.setMovementMethod(LinkMovementMethod.getInstance());
	    final TextView about_donate = (TextView) findViewById(R.id.about_donate);
	    about_donate.setMovementMethod(LinkMovementMethod.getInstance());
	    String translator = getResources().getString(R.string.translator);
	    // With no translator credit, both label and value are set GONE so they leave no blank
	    // space in the layout.
	    if (translator.isEmpty()) {
	        findViewById(R.id.about_translator_label).setVisibility(View.GONE);
	        findViewById(R.id.about_translator).setVisibility(View.GONE);
	    } else {
	        final TextView about_translator = (TextView) findViewById(R.id.about_translator);
	        about_translator.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}
}
