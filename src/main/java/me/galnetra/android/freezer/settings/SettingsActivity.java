/*
 * Hosts SettingsFragment in the settings layout under a toolbar. It listens to the default shared
 * preferences only while resumed, and its change handler does nothing.
 */
package me.galnetra.android.freezer.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import me.galnetra.android.freezer.BillingActivity;
import me.galnetra.android.samsungevil.R;

public class SettingsActivity extends BillingActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences preferences;

	public static void start(Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
		// The toolbar's up arrow acts like the back button rather than navigating to a parent.
		case android.R.id.home:
		  onBackPressed();
		  return true;
		default:
		  return super.onOptionsItemSelected(item);
	  }
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  preferences = PreferenceManager.getDefaultSharedPreferences(this);
	  setContentView(R.layout.activity_settings);
	  setupToolbar();

	  // replace needs R.id.container, which exists only after setContentView has run.
	  getSupportFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
	}

	@Override
	protected void onPause() {
	  super.onPause();
	  // Unregistering here pairs with the registration in onResume, so the listener is never added
	  // twice.
	  PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
	  super.onResume();
	  PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
}
