/*
 * Base for menu pages. onBackClicked and onMoreClicked do nothing here, so a subclass must
 * override them for the header buttons to have any effect. setupHeader wires the header's vback
 * and vmore views to those hooks. setTitle and setBackVisible change the same header views,
 * skipping any view the layout lacks.
 */
package com.galsaza.view.pagesmsccontent.menu;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.zoundindustries.marshallvoice.R;

public class MenuBaseFragment extends Fragment {

    public MenuBaseFragment(){
        super();
    }

    public void onBackClicked(){

    }

    public void onMoreClicked(){

    }

    private void setViewVisible(View view, boolean visible){
        if(view == null) return;
        if(visible){
            view.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE, so the view keeps its space in the layout.
            view.setVisibility(View.INVISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setupHeader(View rootView) {
        final View headerView = rootView;
        if (shouldTranslateHeader()) {
            // The header is translated only after its first layout pass, when its size is known.
            // The listener removes itself, so the translation runs once per setupHeader call.
            headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    LinkDeviceAddActivity.translateHeaderMenu(headerView);
                }
            });
        }

        // A missing vback or vmore view is skipped, so headers without one still get the other
        // button wired.
        View backV = headerView.findViewById(R.id.vback);
        if(backV != null){
            backV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClicked();
                }
            });
        }

        View moreV = headerView.findViewById(R.id.vmore);
        if(moreV != null){
            moreV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreClicked();
                }
            });
        }
    }

    /**
     * 添加新设备是否需要沉浸式标题栏，可重载
     *
     * @return true 表示沉浸式标题栏，false 表示不沉浸式标题栏
     */
    protected boolean shouldTranslateHeader() {
        // Passes on the result of LinkDeviceAddActivity.isTranslucentSupported() unchanged.
        boolean use = LinkDeviceAddActivity.isTranslucentSupported();
        if (!use) {
            return false;
        } else {
            return true;
        }
    }

    public void setTitle(View view, String string) {
        // Looks up vtitle inside the given view, so it works for any root that contains the
        // header; without one, the call does nothing.
        TextView mTitle = view.findViewById(R.id.vtitle);
        if (mTitle != null) {
            mTitle.setText(string);
        }
    }

    public void setBackVisible(View view, boolean visible){
        View backV = view.findViewById(R.id.vback);
        setViewVisible(backV, visible);
    }
}
