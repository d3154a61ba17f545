/*
 * Builds the speaker settings list for the active device and routes taps to the matching page in
 * DeviceOptionMenuActivity. onCreateView first fills a map from byte keys to localised titles,
 * then builds OptionMenuItem rows whose menuType equals those keys. onMenuItemClick switches on
 * the same numbers, so keys, titles and navigation targets must stay in step. Row 0 is a header
 * showing the device name in its own layout; the other rows show a title plus an optional more
 * arrow, content, switch and hint. Which rows appear depends on the device's pendSlave and project
 * fields and on an app-wide Alexa flag.
 */
package com.galsaza.view.pagesmsccontent.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.deviceinfo.model.OptionMenuItem;
import com.zoundindustries.marshallvoice.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductMainFragment extends BaseDeviceInfoFragment {

    ListView listView = null;
    public Context context;
    public Activity activity;
    MenuAdapter menuAdapter;
    private DeviceItem deviceItem;
    /**
     * Set only after buildMenuItems finishes; until then taps are ignored, since the adapter may
     * still hold no rows.
     */
    private boolean itemsReady = false;
    /**
     * Maps each menuType to its row title; key 0 is the header and has an empty title.
     */
    HashMap<Byte, String> titles = new HashMap<>();
    private List<OptionMenuItem> menuItems;

    private View rootView = null;

    @Override
    public void onMore() {
        super.onMore();
    }

    @Override
    public void onBack() {
        super.onBack();
        // Back from this list closes the whole host activity instead of popping a fragment.
        if (getActivity() != null) {
            ((DeviceOptionMenuActivity) getActivity()).closeActivity();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, but views, listeners and rows are rebuilt each
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_product_main, null);
        }
        // activity must be set before initViews, which passes it to the adapter as its context.
        context = this.getActivity();
        activity = this.getActivity();
        deviceItem = WAApplication.instance.activeDevice;

        // Order matters: initViews creates menuAdapter and the list view, which bindListeners then
        // uses.
        initViews();
        bindListeners();
        initData();

        setupCommonViews(rootView);
        setTitle(rootView, getString(R.string.marshall_setting_SPEAKER_SETTINGS));
        return rootView;
    }

    public void bindListeners() {
        menuAdapter.setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> onMenuItemClick(parent, view, position, id));
    }

    public void initViews() {
        // Titles are filled before reloadItems so that buildMenuItems can read them.
        fillTitles(titles);
        listView = rootView.findViewById(R.id.vlist);
        menuAdapter = new MenuAdapter(activity);
        reloadItems();
        listView.setAdapter(menuAdapter);
    }

    public void initData() {
    }

    private void fillTitles(Map<Byte, String> titles) {
        String title0 = getString(R.string.marshall_setting_About);
        String tr1 = getString(R.string.marshall_setting_Rename);
        String tr2 = getString(R.string.marshall_setting_Equaliser);
        String tr3 = getString(R.string.marshall_setting_Light);
        String tr4 = getString(R.string.marshall_setting_Sound);
        String tr5 = getString(R.string.marshall_content_Amazon_Alexa);
        // Keys 1 to 6 match the menuType values handled in onMenuItemClick.
        titles.put((byte) 0, "");
        titles.put((byte) 1, title0);
        titles.put((byte) 2, tr1);
        titles.put((byte) 3, tr2);
        titles.put((byte) 4, tr3);
        titles.put((byte) 5, tr4);
        titles.put((byte) 6, tr5);
    }

    public class MenuAdapter extends BaseAdapter {

        /**
         * Starts empty, so getCount returns 0 until setItems is called.
         */
        List<OptionMenuItem> items = new ArrayList<>();
        private Context context;
        private CompoundButton.OnCheckedChangeListener checkListener;

        public MenuAdapter(Context context) {
            this.context = context;
        }

        public List<OptionMenuItem> getItems() {
            return items;
        }

        public void setItems(List<OptionMenuItem> items) {
            // The given list is stored as is, and notifyDataSetChanged redraws the list view from
            // it.
            this.items = items;
            notifyDataSetChanged();
        }

        public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
            this.checkListener = listener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row; rows are read through getItems instead.
            return position;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the header and normal rows in separate recycle pools, so a
            // recycled convertView always carries the holder fields its position needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 uses the header layout, so buildMenuItems must always put the header
            // first.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionMenuItem item = items.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                if (position == 0) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_product_main_header, null);
                    holder.nameText = convertView.findViewById(R.id.device_name);
                    holder.macText = convertView.findViewById(R.id.device_mac);
                    holder.deviceImage = convertView.findViewById(R.id.device_img);
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_product_main_normal, null);
                    holder.titleText = convertView.findViewById(R.id.vName);
                    holder.contentText = convertView.findViewById(R.id.vContent);
                    holder.moreIcon = convertView.findViewById(R.id.vMore);
                    holder.hintText = convertView.findViewById(R.id.vHint);
                    holder.toggle = convertView.findViewById(R.id.vonoff);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == 0) {
                holder.nameText.setText(item.name);
            } else {
                holder.titleText.setText(item.title);
                holder.contentText.setText(item.content);

                if (item.showMore) {
                    holder.moreIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.moreIcon.setVisibility(View.GONE);
                }
                if (item.showContent) {
                    holder.contentText.setVisibility(View.VISIBLE);
                } else {
                    holder.contentText.setVisibility(View.GONE);
                }
                if (item.showSwitch) {
                    holder.toggle.setVisibility(View.VISIBLE);
                    // The switch shows on only when switchState is 1; any other value shows off.
                    holder.toggle.setChecked(item.switchState == 1);
                } else {
                    holder.toggle.setVisibility(View.GONE);
                }
                if (item.showHint) {
                    holder.hintText.setVisibility(View.VISIBLE);
                    holder.hintText.setText(item.hint);
                } else {
                    holder.hintText.setVisibility(View.GONE);
                }

                // Only normal rows get the listener, because the header layout has no switch.
                holder.toggle.setOnCheckedChangeListener(checkListener);
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView nameText;
            public TextView macText;
            public TextView titleText;
            public TextView hintText;
            public TextView contentText;
            public ImageView deviceImage;
            public ImageView moreIcon;
            public Switch toggle;
        }
    }

    private void onMenuItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
        // Ignores taps while the rows are being built, or after a build that threw before
        // finishing.
        if (!itemsReady) return;
        MenuAdapter adapter = (MenuAdapter) menuAdapter;
        // pos indexes the adapter's list, header included; the page is chosen by menuType rather
        // than position, because the Rename, Light and Alexa rows can be absent.
        OptionMenuItem item = (OptionMenuItem) adapter.getItems().get(pos);
        // The header row has menuType 0, which matches no case, so tapping it does nothing.
        switch (item.menuType) {
            case 1:
                ((DeviceOptionMenuActivity) getActivity()).navigateTo(DeviceOptionMenuActivity.PAGETYPE.OPTION_PRODUCT_INFO);
                break;
            case 2:
                ((DeviceOptionMenuActivity) getActivity()).navigateTo(DeviceOptionMenuActivity.PAGETYPE.OPTION_PRODUCT_RENAME);
                break;
            case 3:
                ((DeviceOptionMenuActivity) getActivity()).navigateTo(DeviceOptionMenuActivity.PAGETYPE.OPTION_PRODUCT_EQUALISER);
                break;
            case 4:
                ((DeviceOptionMenuActivity) getActivity()).navigateTo(DeviceOptionMenuActivity.PAGETYPE.OPTION_PRODUCT_LIGHT);
                break;
            case 5:
                ((DeviceOptionMenuActivity) getActivity()).navigateTo(DeviceOptionMenuActivity.PAGETYPE.OPTION_PRODUCT_SOUND);
                break;
            case 6:
                ((DeviceOptionMenuActivity) getActivity()).navigateTo(DeviceOptionMenuActivity.PAGETYPE.OPTION_PRODUCT_ALEXA);
                break;
        }
    }

    private void reloadItems() {
        itemsReady = false;
        // Returns with no rows when lastDevice is null, although the rows themselves are built
        // from activeDevice.
        if (WAApplication.instance.lastDevice == null) {
            return;
        }
        buildMenuItems();
    }

    private void buildMenuItems() {
        try {
            menuItems = new ArrayList<>();
            DeviceItem deviceItem = WAApplication.instance.activeDevice;
            OptionMenuItem item = new OptionMenuItem();
            item.menuType = 0;
            // Falls back to the SSID name when the device Name is empty.
            if (StringUtils.isEmpty(deviceItem.Name)) {
                item.name = deviceItem.ssidName;
            } else {
                item.name = deviceItem.Name;
            }
            item.title = titles.get((byte) 0);
            menuItems.add(item);

            OptionMenuItem item1 = new OptionMenuItem();
            item1.menuType = 1;
            item1.title = titles.get((byte) 1);
            item1.showMore = true;
            menuItems.add(item1);

            // The Rename row is left out when pendSlave is "slave".
            if (!deviceItem.pendSlave.equals("slave")) {
                OptionMenuItem item2 = new OptionMenuItem();
                item2.menuType = 2;
                item2.title = titles.get((byte) 2);
                item2.showMore = true;
                menuItems.add(item2);
            }

            OptionMenuItem item3 = new OptionMenuItem();
            item3.menuType = 3;
            item3.title = titles.get((byte) 3);
            item3.showMore = true;
            menuItems.add(item3);


            OptionMenuItem item4 = new OptionMenuItem();
            item4.menuType = 4;
            item4.title = titles.get((byte) 4);
            item4.showMore = true;
            // The Light row is built every time but added only when the project name does not
            // contain "Uxbridge".
            boolean uxbd = deviceItem.project.contains("Uxbridge");
            if (!uxbd) {
                menuItems.add(item4);
            }

            OptionMenuItem item5 = new OptionMenuItem();
            item5.menuType = 5;
            item5.title = titles.get((byte) 5);
            item5.showMore = true;
            menuItems.add(item5);

            // The Alexa row appears only when the app-wide flag is on.
            if (config.AppConfig.alexaEnabled) {
                OptionMenuItem item6 = new OptionMenuItem();
                item6.menuType = 6;
                item6.title = titles.get((byte) 6);
                item6.showMore = true;
                menuItems.add(item6);
            }

            // Set before setItems so taps are accepted as soon as the rows show.
            itemsReady = true;
            menuAdapter.setItems(menuItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
