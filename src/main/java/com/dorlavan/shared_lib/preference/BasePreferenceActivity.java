/*
 * Runs a framework PreferenceActivity through an AppCompatDelegate so it can show an AppCompat
 * action bar. Each lifecycle callback, setContentView, the menu inflater, title changes and menu
 * invalidation go to a delegate that is created on first use. onCreate fills prefs with the
 * default SharedPreferences for subclasses to read, and the Up button finishes the activity.
 */
package com.dorlavan.shared_lib.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * PreferenceActivity that shows an AppCompat action bar, with the Up button, through an
 * AppCompatDelegate.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    protected SharedPreferences prefs;
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory has to run before super.onCreate so the delegate can inflate
        // AppCompat widgets. The delegate's onCreate also comes first, before any content is set.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Shows Up in the action bar; onOptionsItemSelected handles the tap.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate's onPostCreate comes after the framework's, so the activity's own setup has
        // already run.
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than starting a parent, so the user returns to whichever
        // screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the AppCompat action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Created on first use, so a call made early in onCreate still gets the delegate. Passing null
     * means no AppCompatCallback is attached.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }
}
