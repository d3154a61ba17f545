/*
 * Shows a help page with a header and a list holding one entry; tapping that entry opens a contact
 * web page in a viewing app. onCreateView inflates the layout once and caches it in rootView, then
 * runs initViews, bindListeners and refreshTheme in that order. bindListeners needs the adapter
 * and back button that initViews creates, and applyTheme needs the back button. Later calls reuse
 * the cached view and skip this setup.
 */
package com.galsaza.view.pagesmsccontent.help;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.BaseFragment;
import com.zoundindustries.marshallvoice.R;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends BaseFragment {

    List<HelpMainItem> items = new ArrayList<>();

    ImageButton backButton;
    Button moreButton;
    TextView titleView;
    ListView listView;

    HelpAdapter adapter;

    /**
     * Appends one entry to items; it is called once per inflated view from initViews, before the
     * adapter is given the list.
     */
    private void loadItems(){
        if(this.items == null){
            this.items = new ArrayList<>();

        }

        {
            HelpMainItem c = new HelpMainItem();
            String localizedTitle = StringDrawableResolver.resolveString("title_dev_add");
            // The label is a format string looked up by key, with the string resolved from
            // "title_dev_add" substituted into its placeholder.
            c.name = String.format(StringDrawableResolver.getString2(WAApplication.instance,
                            0,
                            "Fabriq_Website"),
                    localizedTitle) ;

            this.items.add(c);
        }
    }

    private void onBackClicked(View view){
        this.goBack();
    }

    private void onItemSelected(int index){
        // Only the first row does anything: it starts an ACTION_VIEW intent for a fixed web
        // address, so the system picks an app able to show it.
        if(index == 0){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse("https://www.vendor.example/contact-us");
            intent.setData(uri);
            startActivity(intent);
        }
    }

    private void applyTheme(){

        this.rootView.findViewById(R.id.vheader).setBackgroundColor(ThemeColors.headerBackgroundColor);
        this.rootView.setBackgroundColor(ThemeColors.pageBackgroundColor);

        // Built from the default and highlighted back icon keys, each paired with its theme color.
        Drawable back = StringDrawableResolver.createStateDrawableFromKeys(WAApplication.instance,
                "global_back_default_an",
                ThemeColors.iconDefaultColor,
                "global_back_highlighted_an",
                ThemeColors.iconHighlightedColor);


        // When no drawable is resolved, the button keeps the background from its layout.
        if(back != null){
            this.backButton.setBackground(back);
        }
    }

    @Override
    public void bindListeners() {

        this.backButton.setOnClickListener(v->{
            this.onBackClicked(v);
        });

        this.adapter.setOnItemClickListener(v->{
            this.onItemSelected(v);
        });
    }

    @Override
    public void refreshTheme() {
        // Runs the base theme refresh first, then recolors this page's header, page background and
        // back button.
        super.refreshTheme();

        this.applyTheme();
    }

    @Override
    public void initViews() {
        this.titleView = this.rootView.findViewById(R.id.vtitle);
        this.backButton = this.rootView.findViewById(R.id.vback);
        this.moreButton = this.rootView.findViewById(R.id.vmore);
        this.listView = this.rootView.findViewById(R.id.vlist);

        this.titleView.setText(StringDrawableResolver.resolveString("setting_Help"));

        // GONE rather than INVISIBLE, so the button takes no space in the header.
        this.moreButton.setVisibility(View.GONE);

        this.loadItems();

        this.adapter = new HelpAdapter(this.getActivity());
        this.adapter.setItems(items);
        this.listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.frag_help_main, null);


            this.initViews();

            this.bindListeners();

            this.refreshTheme();
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
