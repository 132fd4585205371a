/*
 * Runs a five-page swipeable welcome screen in which the first four pages are inflated layouts and
 * the fifth is an empty LinearLayout. The activity listens to its own pager. Selecting the fifth
 * page stores that the welcome screen should no longer be shown and raises the number budgets to
 * at least their defaults. It then starts MainActivity with this activity's extras and finishes,
 * so swiping onto the blank page is what leaves the screen.
 */
package com.evbevik.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evbevik.R;

public class WelcomeScreenActivity extends Activity implements ViewPager.OnPageChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_screen);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter inflates its pages from the application context rather than from this
        // activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getApplicationContext());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Every name and mode passed in is ignored, so all callers share the single
        // "com.evbevik" preferences file.
        return super.getSharedPreferences("com.evbevik", MODE_PRIVATE);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // the last page is empty; reaching it ends the welcome screen
        if (position==4) {
            // The flag is written with apply, which saves in the background, before MainActivity
            // is started.
            getSharedPreferences("com.evbevik", MODE_PRIVATE).edit().putBoolean("showWelcomeScreen", false).apply();
            setNumberBudget();

            Intent intent = new Intent(WelcomeScreenActivity.this, MainActivity.class);
            // NEW_TASK together with TASK_ON_HOME places MainActivity's task on top of the home
            // screen, so pressing back there returns home and not to this finished activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // Copies the extras of the intent that opened the welcome screen, so MainActivity
            // still receives them.
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
        }
    }

    private class ViewPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        public ViewPagerAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Must stay in step with the position 4 check in onPageSelected: five pages put the
            // blank page at index 4.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager vp = (ViewPager) container;

            View view = getView(position, vp);
            vp.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Each layout is inflated with no parent. Positions outside 0 to 4 fall back to the first
         * layout, but getCount never asks for them.
         */
        public View getView(int position, ViewPager vg) {
            View view;
            switch(position) {
                case 0 :
                    view = inflater.inflate(R.layout.welcome_screen1, null);
                    break;
                case 1 :
                    view = inflater.inflate(R.layout.welcome_screen2, null);
                    break;
                case 2 :
                    view = inflater.inflate(R.layout.welcome_screen3, null);
                    break;
                case 3 :
                    view = inflater.inflate(R.layout.welcome_screen4, null);
                    break;
                case 4 :
                    view = new LinearLayout(context);
                    break;
                default :
                    view = inflater.inflate(R.layout.welcome_screen1, null);
            }
            return view;
        }
    }

    /**
     * Budgets only ever grow: a stored value below the default is raised to it, and a larger one
     * is kept. Example: a stored random budget of 4 becomes 10 while 25 stays 25. A missing key is
     * written as its default.
     */
    private void setNumberBudget() {
        SharedPreferences prefs = getSharedPreferences("com.evbevik",MODE_PRIVATE);
        int budget1 = prefs.getInt("randomNumberBudget",10);
        int budget2 = prefs.getInt("customNumberBudget",3);
        prefs.edit().putInt("randomNumberBudget", Math.max(budget1,10)).apply();
        prefs.edit().putInt("customNumberBudget", Math.max(budget2,3)).apply();
    }

}
