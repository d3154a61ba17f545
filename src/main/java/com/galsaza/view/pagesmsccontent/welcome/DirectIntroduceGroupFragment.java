/*
 * Shows three intro pages in a ViewPager with a row of three dot indicators below them.
 * onCreateView inflates the layout once and keeps it in rootView. It then calls bindViews, which
 * finds the views and builds the adapter from createFragments, and addPageChangeListener, which
 * links page selection to the dots. Each page is an IntroPagerFragment that gets its 1-based page
 * number under the "num" argument. Its skip handler asks the host WelcomeStayUpdatedActivity to
 * show the stay-updated step. The dot row is hidden while the last page is selected.
 */
package com.galsaza.view.pagesmsccontent.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zoundindustries.marshallvoice.R;
import com.galsaza.view.pagesmsccontent.welcome.pager.WelcomePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DirectIntroduceGroupFragment extends BaseWelcomeFragment {

    private View rootView = null;

    private ViewPager viewPager;

    //point指示器
    private LinearLayout pointsLayout;
    private ImageView firstPoint;
    private ImageView secondPoint;
    private ImageView thirdPoint;

    //pager
    private List<Fragment> fragments;
    private WelcomePagerAdapter pagerAdapter;

    private RelativeLayout contentLayout;

    //页数
    private final int pageCount = 3;

    public DirectIntroduceGroupFragment() {}

    /**
     * Builds pageCount pages and keeps the list in fragments as well as returning it. The
     * arguments number the pages 1 to 3, while pager positions run 0 to 2. Each call makes a new
     * list of new page fragments, so every bindViews call replaces the pages the adapter holds.
     */
    private List<Fragment> createFragments(){
        fragments = new ArrayList<>();

        for(int i = 1; i <= pageCount; i++){
            IntroPagerFragment fragment = IntroPagerFragment.newInstance();

            fragment.setOnSkipClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The click can arrive after the fragment is detached, and casting a null
                    // activity would then fail. The cast also needs the host to be a
                    // WelcomeStayUpdatedActivity.
                    if(getActivity() != null && isAdded()) {
                            ((WelcomeStayUpdatedActivity) getActivity())
                                    .showStep(WelcomeStayUpdatedActivity.STEPLINK.LINK_STAY_UPDATED, true, true);
                    }
                }
            });

            Bundle bundle = new Bundle();
            bundle.putInt("num", i);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        return fragments;
    }

    //更新指示器
    private void updatePointIndicators(int pos){
        switch (pos){
            case 0:
                firstPoint.setImageResource(R.drawable.deviceaddflow_intro_002);
                secondPoint.setImageResource(R.drawable.deviceaddflow_intro_003);
                thirdPoint.setImageResource(R.drawable.deviceaddflow_intro_003);
                break;
            case 1:
                firstPoint.setImageResource(R.drawable.deviceaddflow_intro_003);
                secondPoint.setImageResource(R.drawable.deviceaddflow_intro_002);
                thirdPoint.setImageResource(R.drawable.deviceaddflow_intro_003);
                break;
            case 2:
                firstPoint.setImageResource(R.drawable.deviceaddflow_intro_003);
                secondPoint.setImageResource(R.drawable.deviceaddflow_intro_003);
                thirdPoint.setImageResource(R.drawable.deviceaddflow_intro_002);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The view is inflated only once and reused if the fragment's view is created again. The
        // bindings, adapter and page listener below are still redone on each call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_introduce_group, null);
        }

        // bindViews must run first, because addPageChangeListener uses viewPager, which bindViews
        // assigns.
        bindViews();
        addPageChangeListener();
        initData();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void addPageChangeListener(){
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only page selection drives the dots. Scroll progress and scroll state are
                // ignored.
                updatePointIndicators(position);

                //last
                if(position == 2){
                    pointsLayout.setVisibility(View.INVISIBLE);
                }else{
                    pointsLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    public void initData() {
        loadData();
    }

    public void bindViews() {
        pointsLayout = rootView.findViewById(R.id.intro_point);
        firstPoint = rootView.findViewById(R.id.point_1);
        secondPoint = rootView.findViewById(R.id.point_2);
        thirdPoint = rootView.findViewById(R.id.point_3);

        //viewpager
        viewPager = rootView.findViewById(R.id.intro_vp);
        // This id comes from the R class of the statisticslibrary package, not from the app's own
        // R.
        contentLayout = rootView.findViewById(com.zentalia.statisticslibrary.R.id.content);

        // Pages are managed by this fragment's child fragment manager, so they are restored and
        // destroyed together with this fragment.
        pagerAdapter = new WelcomePagerAdapter(getChildFragmentManager(), createFragments());
        viewPager.setAdapter(pagerAdapter);
    }

    private void loadData() {
    }
}
