/*
 * Shows the app-info screen. It applies one of three themes from the stored "theme" preference
 * before the base onCreate runs. On first creation only, it adds the fragment that AppInfoFactory
 * builds from the intent extras; after a recreation the fragment manager brings that fragment back
 * by itself.
 */
package cn.wq.myandroidtoolspro;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import unnamed.AppInfoFactory;
import unnamed.BaseActivity;

/**
 * 应用信息页面
 */

public class AppInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 按主题设置选择样式
        int mode = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 0);
        // A mode of 2 gives grey and 1 gives violet; 0, the default, or any other value gives the
        // plain theme.
        int theme = mode == 2 ? R.style.AppInfoThemeGrey : (mode == 1 ? R.style.AppInfoThemeViolet : R.style.AppInfoTheme);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AppInfoFactory.create(getIntent().getExtras()))
                    .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
