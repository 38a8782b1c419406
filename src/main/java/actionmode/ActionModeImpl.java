/*
 * Adapts an ActionMode onto an ActionBarContextView. Title, subtitle and custom-view calls are
 * forwarded to the view, while the MenuBuilder made in the constructor sends item selections and
 * mode changes back through this object to the supplied Callback. invalidate asks the callback to
 * prepare the menu again, and finish tells it once that the mode is destroyed. The custom view is
 * only weakly held, so getCustomView can return null after it has been collected.
 */
package actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuPresenter;

import java.lang.ref.WeakReference;

public class ActionModeImpl extends ActionMode implements MenuBuilder.Callback {
    public Context context;
    public ActionBarContextView contextView;
    public Callback callback;
    public MenuBuilder menu;
    public WeakReference<View> customViewRef;
    /**
     * Set by the first finish call so that onDestroyActionMode reaches the callback at most once.
     */
    public boolean finished;

    public ActionModeImpl(Context context, ActionBarContextView contextView, Callback callback, boolean isTitleOptional) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callback;

        MenuBuilder menu = new MenuBuilder(contextView.getContext());
        menu.l = 1;
        this.menu = menu;
        this.menu.e = this;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // Whether the click counts as handled is decided entirely by the callback's return value.
        return callback.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // The menu is prepared again through the callback before the presenter step; the null
        // check skips that step when the context view holds no presenter.
        invalidate();
        ActionMenuPresenter presenter = this.contextView.g;
        if (presenter != null) {
            presenter.p();
        }
    }

    @Override
    public void finish() {
        // Later calls return here, and because the flag is set before the callback runs, a finish
        // called again from inside onDestroyActionMode also stops here.
        if (finished) return;

        finished = true;
        // Announces the change of window state to accessibility services before the callback tears
        // the mode down.
        contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        // Null if no view was ever set, if setCustomView(null) cleared it, or if the view has
        // since been garbage-collected.
        return customViewRef != null ? customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return menu;
    }


    @Override
    public MenuInflater getMenuInflater() {
        // Each call builds a new inflater from the context view's context, not from the stored
        // context field.
        return new TileInfo(this.contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public void invalidate() {
        // Nothing is cached, so every call runs onPrepareActionMode again on the same menu
        // instance.
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public boolean isTitleOptional() {
        return contextView.u;
    }

    @Override
    public void setCustomView(View view) {
        contextView.setCustomView(view);
        customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int subtitleId) {
        // String resources are resolved through the stored context, not the context view's own
        // context.
        String subString = context.getString(subtitleId);
        contextView.setSubtitle(subString);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int titleId) {
        String titleString = context.getString(titleId);
        contextView.setTitle(titleString);
    }

    @Override
    public void setTitle(CharSequence title) {
        contextView.setTitle(title);
    }

    @Override
    public void setTitleOptional(boolean titleOptional) {
        titleOptionalHint = titleOptional; // Speichere den Zustand
        contextView.setTitleOptional(titleOptional); // Setze ihn für die View
    }
}
