/*
 * Gives a platform preference screen the AppCompat action bar and inflation by routing content
 * views, menus, the title and lifecycle calls to one lazily created AppCompatDelegate. The
 * language is applied when the base context is attached, and the theme in onCreate, before the
 * delegate and the platform screen build any view.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import app.core.util.LocaleUtils;
import app.core.util.ThemeHelper;

/**
 * A PreferenceActivity with the AppCompat action bar, the chosen language and the chosen theme.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the context before super means resources resolve in the chosen language from
        // the start.
        super.attachBaseContext(LocaleUtils.applyLanguage(newBase, newBase.getResources().getConfiguration()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set first, so views inflated afterwards use it.
        ThemeHelper.applyThemeStyle(this);
        // The view factory must be installed before super.onCreate inflates anything, or AppCompat
        // widgets are not substituted.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes through the delegate so it sits below the AppCompat action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The delegate shows the title on its own action bar.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    public AppCompatDelegate getDelegate() {
        // Created on first use and then reused, so every lifecycle call reaches the same delegate;
        // no callback is passed.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
