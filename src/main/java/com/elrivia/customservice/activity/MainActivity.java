/*
 * Hosts the home, discount and mine tabs of the bottom navigation as fragments in R.id.content.
 * Each fragment is created and added the first time its tab is chosen. After that it is hidden and
 * shown rather than replaced, so it keeps its views and state. onCreate opens the home tab first.
 * Choosing a tab again calls that fragment's onSelected.
 */
package com.elrivia.customservice.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elrivia.customservice.R;
import com.elrivia.customservice.fragment.HomePageFragment;
import com.elrivia.customservice.fragment.MineFragment;
import com.elrivia.customservice.fragment.PreferentialCardFragment;
import com.elrivia.customservice.utils.BusinessUtil;

public class MainActivity extends AppCompatActivity implements HomePageFragment.OnFragmentInteractionListener,
        MineFragment.OnFragmentInteractionListener, PreferentialCardFragment.OnFragmentInteractionListener {

    /**
     * Must be set before the first switchFragment call, which onCreate does just before opening
     * the home tab.
     */
    private FragmentManager fragmentManager = null;

    /**
     * The fragment now shown; it is hidden at the start of the next switch.
     */
    private Fragment currentFragment;

    private HomePageFragment homePageFragment;

    private PreferentialCardFragment preferentialCardFragment;

    private MineFragment mineFragment;

    /**
     * Returning true for the three tab ids lets the navigation view mark the item as selected; any
     * other id returns false and changes nothing.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                case R.id.navigation_mine:
                case R.id.navigation_discount:
                    switchFragment(item.getItemId());
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.view_car_info);
        navView.setOnNavigationItemSelectedListener(navigationListener);
        fragmentManager = getSupportFragmentManager();
        switchFragment(R.id.navigation_home);
        BusinessUtil.resetNewVersion(this);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Reselecting the shown tab hides it and shows it again in the same transaction, so it stays
     * visible and its onSelected still runs.
     */
    private void switchFragment(int itemId) {
        FragmentTransaction transation = fragmentManager.beginTransaction();
        if (currentFragment != null) {
            transation.hide(currentFragment);
        }
        switch (itemId) {
            case R.id.navigation_home:
                if (homePageFragment == null) {
                    homePageFragment = new HomePageFragment();
                    transation.add(R.id.content, homePageFragment);
                } else {
                    transation.show(homePageFragment);
                    // onSelected is called right away, before the pending transaction is
                    // committed. It is not called when the fragment is first added.
                    homePageFragment.onSelected();
                }
                currentFragment = homePageFragment;
                break;
            case R.id.navigation_discount:
                if (preferentialCardFragment == null) {
                    preferentialCardFragment = new PreferentialCardFragment();
                    transation.add(R.id.content, preferentialCardFragment);
                } else {
                    transation.show(preferentialCardFragment);
                    preferentialCardFragment.onSelected();
                }
                currentFragment = preferentialCardFragment;
                break;
            case R.id.navigation_mine:
                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                    transation.add(R.id.content, mineFragment);
                } else {
                    transation.show(mineFragment);
                    mineFragment.onSelected();
                }
                currentFragment = mineFragment;
                break;
        }
        // A single commit applies the hide and the add or show together.
        transation.commit();
    }
}
