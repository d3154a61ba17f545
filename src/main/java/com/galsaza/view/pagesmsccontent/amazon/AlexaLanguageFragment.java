/*
 * Shows a list of Alexa languages from AlexaLanguages.getLanguages(), marks the one the device
 * reports, and writes the user's pick back through AlexaManager.setLanguage. onCreateView inflates
 * the layout once, styles the header from the edit, signed-in and signed-out flags, binds the row
 * and Next handlers and fills the list. onActivityCreated then asks the device for its current
 * code and checks the matching row. A row tap or that reply sets selectedLanguage and the
 * adapter's currentCode, which drives the check icons; Next saves the pick and then either goes
 * back (edit mode) or opens OpenAlexaAppFragment.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.draverio.resources.StringDrawableResolver;
import com.galsaza.action.alexa.AlexaManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.alexa.AlexaAuthInfo;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.http.EmptyCallback;
import com.galsaza.utils.http.HttpResult;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;

import java.util.List;

public class AlexaLanguageFragment extends AmazonBaseFragment {
    /**
     * Device the page talks to; while it is null, loading and saving both return at once without
     * sending a request.
     */
    DataInfo deviceInfo = null;
    private boolean isSignedIn = false;
    private boolean isSignedOut = false;
    private boolean isEditMode = false;
    private ListView languageList;
    private Button nextButton;
    private List<AlexaAuthInfo> languages;

    private LanguageAdapter languageAdapter;
    /**
     * Language code last reported by the device; stays empty until getLanguage succeeds with a
     * non-null message.
     */
    private String selectedLanguageCode = "";
    /**
     * Row to save, set by a tap or by a matching device reply; while it is null, Next saves
     * nothing.
     */
    private AlexaAuthInfo selectedLanguage;

    public boolean isEditMode() {
        return isEditMode;
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

    public boolean isSignedOut() {
        return isSignedOut;
    }

    public void setDeviceInfo(DataInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    public void setSignedIn(boolean isSignedIn) {
        this.isSignedIn = isSignedIn;
    }

    public void setSignedOut(boolean isSignedOut) {
        this.isSignedOut = isSignedOut;
    }

    /**
     * Called after setLanguage both succeeds and fails, so a failed save still leaves the page. In
     * edit mode it returns to the previous page; otherwise it carries the device and both flags on
     * to the open-app page.
     */
    private void goToNextPage() {
        if (isEditMode()) {
            goBack();
        } else {
            OpenAlexaAppFragment openAlexaApp = new OpenAlexaAppFragment();
            openAlexaApp.setDeviceInfo(deviceInfo);
            openAlexaApp.setSignedIn(isSignedIn());
            openAlexaApp.setSignedOut(isSignedOut());
            ((LinkDeviceAddActivity) getActivity()).addFragment(openAlexaApp, false);
        }
    }

    private void loadCurrentLanguage() {
        if (deviceInfo == null) {
            return;
        }

        // The loading dialog shown here is hidden in both callbacks, whether the request fails or
        // succeeds.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
        AlexaManager.getLanguage(deviceInfo.deviceItem, new EmptyCallback() {

            @Override
            public void onFailure(Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            @Override
            public void onSuccess(Object result) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                if (result == null) {
                    return;
                }

                // The device's reply carries the language code in HttpResult.message.
                HttpResult httpResult = (HttpResult) result;

                String language = httpResult.message;
                if (language == null) {
                    return;
                }

                selectedLanguageCode = language;

                // languages and languageList are filled in onCreateView, which runs before
                // onActivityCreated starts this request. The loop does not stop at the first hit,
                // so selectedLanguage ends as the last matching row. Example: the reply is "x" and
                // row 2 has clientId "x", so selectedLanguage becomes row 2, row 2 is checked and
                // its icon shown.
                for (int i = 0; i < languages.size(); i++) {
                    if (languages.get(i).clientId.equals(selectedLanguageCode)) {
                        selectedLanguage = languages.get(i);
                        // The visible icon comes from setCurrentCode in the adapter;
                        // setItemChecked only updates the ListView's own checked state.
                        languageList.setItemChecked(i, true);
                        languageAdapter.setCurrentCode(selectedLanguage.clientId);
                    }
                }
            }
        });
    }

    private void setupLanguageList() {
        // setAdapter can come before setLanguages because getCount reports 0 while the adapter's
        // list is null, and setLanguages then refreshes the rows.
        languages = AlexaLanguages.getLanguages();

        languageAdapter = new LanguageAdapter();
        languageList.setAdapter(languageAdapter);
        languageAdapter.setLanguages(languages);
    }

    private void onLanguageItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem reads the same list object held in languages, so position maps straight onto
        // that list.
        selectedLanguage = (AlexaAuthInfo) languageAdapter.getItem(position);
        // Redraws the rows so the check icon follows the tapped row; nothing is sent to the device
        // until Next.
        languageAdapter.setCurrentCode(selectedLanguage.clientId);
    }

    private void onNextClick(View view) {
        saveLanguage(selectedLanguage);
    }

    private void saveLanguage(AlexaAuthInfo selectedLanguage) {
        if (getActivity() == null) {
            return;
        }

        if (deviceInfo == null) {
            return;
        }

        // With AppConfig.accessPinRequired set, a device whose checkAccessPin is false gets a
        // toast and no request.
        if (AppConfig.accessPinRequired) {
            if (!deviceInfo.deviceItem.checkAccessPin) {
                ToastUtils.showShort(StringDrawableResolver.resolveString("you don't have the permission to access this device"));
                return;
            }
        }

        // No selection gives an empty clientId, which skips the request below with no dialog or
        // toast, so the page stays as it is.
        String clientId = selectedLanguage == null ? "" : selectedLanguage.clientId;

        if (!StringUtils.isEmpty(clientId)) {
            // Shown with the settings label and hidden again in both callbacks.
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, getString(R.string.marshall_content_Settings));
            AlexaManager.setLanguage(deviceInfo.deviceItem, clientId, new EmptyCallback() {
                @Override
                public void onFailure(Exception e) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, getString(R.string.marshall_adddevice_Set_fail));
                    // After the failure toast the flow moves on anyway, as it does on success.
                    goToNextPage();
                }

                @Override
                public void onSuccess(Object result) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    goToNextPage();
                }
            });
        }
    }

    @Override
    public void bindListeners() {
        languageList.setOnItemClickListener((parent, view, position, id) -> onLanguageItemClick(parent, view, position, id));

        nextButton.setOnClickListener(this::onNextClick);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void findViews() {
        // The flags are read here, so their setters must be called before onCreateView. The checks
        // run in order and edit mode runs last, so it wins. Signed in and editing gives a visible
        // back button, the title and DONE. Signed in alone hides back and shows NEXT without
        // setting a title.
        languageList = fragmentView.findViewById(R.id.vlist_lan);
        nextButton = fragmentView.findViewById(R.id.btn_next);


        if (isSignedOut()) {
            setBackVisible(fragmentView, false);
            setTitle(fragmentView, getString(R.string.marshall_setting_Alexa).toUpperCase());
            nextButton.setText(getString(R.string.marshall_adddevice_NEXT));
        }
        if (isSignedIn()) {
            setBackVisible(fragmentView, false);
            nextButton.setText(getString(R.string.marshall_adddevice_NEXT));
        }

        if (isEditMode()) {
            setBackVisible(fragmentView, true);
            setTitle(fragmentView, getString(R.string.marshall_setting_Alexa).toUpperCase());
            nextButton.setText(getString(R.string.marshall_adddevice_DONE));
        }
    }

    @Override
    public void onMoreClick() {
        super.onMoreClick();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCurrentLanguage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once per instance, but findViews, the listeners and a fresh
        // adapter are applied again each time the view is recreated.
        if (fragmentView == null) {
            // With a null parent, the layout_ attributes on the XML root are not applied.
            fragmentView = inflater.inflate(R.layout.frag_amazon_chooselanguage, null);
        }
        findViews();
        bindListeners();
        loadData();
        bindClickListeners(fragmentView);

        // Must run after findViews, which sets languageList.
        setupLanguageList();

        return fragmentView;
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        if (getActivity() != null) {
            goBack();
        }
    }

    private class LanguageViewHolder {
        public TextView languageName;
        public ImageView checkIcon;
    }

    private class LanguageAdapter extends BaseAdapter {
        private List<AlexaAuthInfo> languages;
        private String currentCode = "";

        public void setCurrentCode(String currentCode) {
            this.currentCode = currentCode;
            notifyDataSetChanged();
        }

        public void setLanguages(List<AlexaAuthInfo> languages) {
            this.languages = languages;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView can hold the adapter before
            // setLanguages is called.
            return languages == null ? 0 : languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; the click handler uses position, so ids are never read.
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            LanguageViewHolder viewHolder;
            // Rows are recycled: a new view is inflated only when the ListView has none to reuse,
            // and its holder is kept in the view's tag.
            if (contentView == null) {
                contentView = LayoutInflater.from(getActivity()).inflate(R.layout.item_alexa_language, null);
                viewHolder = new LanguageViewHolder();
                viewHolder.languageName = contentView.findViewById(R.id.txt_lan);
                viewHolder.checkIcon = contentView.findViewById(R.id.img_checked);
                contentView.setTag(viewHolder);
            } else {
                viewHolder = (LanguageViewHolder) contentView.getTag();
            }

            AlexaAuthInfo language = languages.get(position);
            // productId is the label shown, while clientId is the code matched against
            // currentCode.
            viewHolder.languageName.setText(language.productId);

            if (language.clientId.equals(currentCode)) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so checked and unchecked rows lay out the
                // same.
                viewHolder.checkIcon.setVisibility(View.INVISIBLE);
            }

            return contentView;
        }
    }
}
