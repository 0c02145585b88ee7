package nl.raltalin.plus.main.shared.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.raltalin.plus.R;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.MenuItem;

/**
 * Menu Adapter
 * <p/>
 */
public class MenuAdapter extends BaseAdapter {

    /**
     * Main list of MenuItems
     */
    private ArrayList<MenuItem> _items = new ArrayList<MenuItem>();

    private Context _context;

    /**
     * Construct the adapter
     * @param context Context to build views
     */
    public MenuAdapter(Context context) {
        _context = context;
    }

    /**
     * Set the data for this adapter
     * @param items Array of menu items
     */
    public void setItems(ArrayList<MenuItem> items) {
        // The previous items are replaced, and hidden items are dropped. Positions therefore count
        // only visible items, not indexes in the given list.
        _items.clear();
        for (MenuItem item : items) {
            if (item.isVisible()) {
                _items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever setItems filters a different set.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows whose action is NONE are still drawn, but they cannot be clicked.
        return getItem(position).getAction() != MenuItem.MenuAction.NONE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Prepare view
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.menu_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.item = (TextView) convertView.findViewById(R.id.item);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is loaded on every bind, so a recycled row never keeps the previous item's
        // icon.
        _getLeftIcon(position, holder.icon);
        holder.item.setText(getItem(position).getTitle());
        // Resource id 0 leaves the side empty, so only external links get the trailing icon.
        holder.item.setCompoundDrawablesWithIntrinsicBounds(0, 0, _getRightIcon(position), 0);
        holder.item.setEnabled(isEnabled(position));

        return convertView;
    }

    /**
     * Pulls the correct icon for given position.
     * <p/>
     * Uses Picasso library for lazy loading so we can worry about other stuff
     *
     * @param position  position in adapter
     * @param imageView View to put the icon
     */
    private void _getLeftIcon(int position, ImageView imageView) {
        // Loads icon based of the image object
        if (getItem(position).getIconImage() != null) {
            Image iconImage = getItem(position).getIconImage();
            // The image format is picked from the view's current size, which is 0 by 0 before the
            // row is first laid out.
            String iconUrl = iconImage.getURL(iconImage.getFormat(imageView.getWidth(), imageView.getHeight()));
            Picasso.with(_context).load(iconUrl).into(imageView);
        } else {
            // Without an image object, the item's own icon value is loaded instead.
            Picasso.with(_context).load(getItem(position).getIcon()).into(imageView);
        }
    }

    /**
     * Determines right icon based on item action
     *
     * @param position position in adapter
     * @return resource id for the right icon
     */
    private int _getRightIcon(int position) {
        return getItem(position).getAction() == MenuItem.MenuAction.LINK_EXTERNAL ? R.drawable.menu_icon_link : 0;
    }

    /**
     * ViewHolder to prevent searching view for id
     *
     */
    static class ViewHolder {
        ImageView icon;
        TextView item;
    }

}
