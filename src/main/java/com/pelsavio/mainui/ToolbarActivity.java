package com.pelsavio.mainui;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the screens whose layout holds its own toolbar (a PWPToolbar). Subclasses call
 * initToolbar right after setContentView.
 */
public abstract class ToolbarActivity extends AppCompatActivity {

    /**
     * Makes the toolbar the action bar, with the up arrow shown.
     */
    protected void initToolbar(int toolbarViewId) {
        Toolbar toolbar = findViewById(toolbarViewId);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The up arrow acts as back, so a subclass's onBackPressed also runs for it. Subclasses that
     * handle android.R.id.home themselves do so before calling this.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
