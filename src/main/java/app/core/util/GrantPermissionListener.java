/*
 * Click listener that makes its owning PermissionPrompt ask for the permission again through
 * request().
 */
package app.core.util;

import android.view.View;

public class GrantPermissionListener implements View.OnClickListener {

    public final PermissionPrompt owner;

    public GrantPermissionListener(PermissionPrompt owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.request();
    }
}
