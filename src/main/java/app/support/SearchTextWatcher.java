/*
 * Keeps AppsActivity.searchText in step with the search field: after each edit the text is trimmed
 * and lowercased with the root locale, so "  Maps " is stored as "maps", and refreshList is then
 * called. The before- and on-change callbacks do nothing.
 */
package app.support;

import android.text.Editable;
import android.text.TextWatcher;

import app.albatross.vpn.AppsActivity;

import java.util.Locale;

public final class SearchTextWatcher implements TextWatcher
{
    public final AppsActivity activity;

    public SearchTextWatcher(AppsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
        String query = editable.toString().trim().toLowerCase(Locale.ROOT);
        activity.searchText = query;
        activity.refreshList();
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int removedCount, int insertedCount)
    {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int removedCount, int insertedCount)
    {
    }
}
