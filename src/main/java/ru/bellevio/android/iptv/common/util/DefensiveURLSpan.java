/*
 * Makes clickable text links that open their URL as URLSpan does, but swallow
 * ActivityNotFoundException, so tapping a link that no installed app handles does nothing.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.ActivityNotFoundException;
import android.text.style.URLSpan;
import android.view.View;

public class DefensiveURLSpan extends URLSpan
{
    public DefensiveURLSpan(final String url)
    {
        super(url);
    }

    @Override
    public void onClick(final View widget)
    {
        try
        {
            super.onClick(widget);
        }
        catch (final ActivityNotFoundException ignored) { }
    }
}
