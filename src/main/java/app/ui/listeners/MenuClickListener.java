/*
 * Each click builds a new popup from R.menu.options, stores it in the activity's optionsMenu
 * field, lets the activity set item visibility, and routes item clicks back to the activity.
 */
package app.ui.listeners;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.zalsatra.etools.R;
import com.zalsatra.etools.ui.SearchActivity;

/**
 * Displays the options menu as a popup anchored to the clicked view.
 */
public class MenuClickListener implements View.OnClickListener
{
    private final SearchActivity activity;

    public MenuClickListener(SearchActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Display options menu.
     */
    @Override
    public void onClick(View view)
    {
        // Replaces any earlier popup reference in the activity with this new one.
        activity.optionsMenu = new PopupMenu(activity, view);

        Menu menu = activity.optionsMenu.getMenu();
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.options, menu);

        // Visibility is adjusted after inflation and before show, so hidden items never appear.
        activity.updateMenuVisibility(menu);

        activity.optionsMenu.setOnMenuItemClickListener(activity);
        activity.optionsMenu.show();
    }
}
