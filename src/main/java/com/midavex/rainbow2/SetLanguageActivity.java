/*
 * Lets the user pick the app language from four radio buttons. initView checks the button for the
 * language Rainbow2Application currently holds, and each change stores the new language there and
 * sets RESULT_OK with an intent naming SettingActivity. A pick doesn't close the screen;
 * close_page does, returning the result last set.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * -----SET LANGUAGE ACTIVITY ----------
 * 语言选择界面
 */
public class SetLanguageActivity extends Activity {

    private RadioGroup rg_language; // 语言选择
    private RadioButton rb_english, rb_s_chinese, rb_t_chinese, rb_french; // 单个选择的语言

    private RelativeLayout rl;
    private TextView titleTv;

    /**
     * Holds no extras, so only the result code tells the caller that the language changed.
     */
    Intent intent = null;// 返回的intent

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_language);
        initView();
    }

    private void initView() {
        rl = (RelativeLayout) findViewById(R.id.include_setting_language);
        titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
        titleTv.setText(getResources().getString(R.string.language));
        rg_language = (RadioGroup) findViewById(R.id.setlanguage_rg_group);
        rb_english = (RadioButton) findViewById(R.id.setlanguage_english);
        rb_french = (RadioButton) findViewById(R.id.setlanguage_french);
        rb_s_chinese = (RadioButton) findViewById(R.id.setlanguage_s_c);
        rb_t_chinese = (RadioButton) findViewById(R.id.setlanguage_t_c);
        // 当radiobutton切换时，对应切换语言并返回值给setting界面
        // 语言编号: 0 简体中文, 1 繁体中文, 2 英语, 3 法语
        rg_language.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case stores the language first, then sets the result; the screen stays
                // open.
                switch (checkedId) {
                    case R.id.setlanguage_english:
                        Rainbow2Application.getInstance().setLanguage(Rainbow2Application.ENGLISH);
                        intent = new Intent(SetLanguageActivity.this, SettingActivity.class);
                        setResult(RESULT_OK, intent);
                        break;
                    case R.id.setlanguage_t_c:
                        Rainbow2Application.getInstance().setLanguage(Rainbow2Application.TRADITIONAL_CHINESE);
                        intent = new Intent(SetLanguageActivity.this, SettingActivity.class);
                        setResult(RESULT_OK, intent);
                        break;
                    case R.id.setlanguage_s_c:
                        Rainbow2Application.getInstance().setLanguage(Rainbow2Application.SIMPLE_CHINESE);
                        intent = new Intent(SetLanguageActivity.this, SettingActivity.class);
                        setResult(RESULT_OK, intent);
                        break;
                    case R.id.setlanguage_french:
                        Rainbow2Application.getInstance().setLanguage(Rainbow2Application.FRANCE);
                        intent = new Intent(SetLanguageActivity.this, SettingActivity.class);
                        setResult(RESULT_OK, intent);
                        break;
                }

            }
        });

        // The listener is attached first, so the initial setChecked fires it too: setLanguage runs
        // again with the current value and RESULT_OK is set even if the user picks nothing.
        checkLanguage();
    }

    /**
     * Finishing returns the result the listener last set, or RESULT_CANCELED if it never fired.
     */
    public void close_page(View view) {
        finish();
    }

    /**
     * 获取语言种类，显示在语言种类后
     */

    private void checkLanguage() {
        // A stored value matching none of the four constants leaves every button unchecked, so the
        // listener stays silent and no result is set.
        switch (Rainbow2Application.getInstance().getLanguage()) {
            case Rainbow2Application.ENGLISH:
                rb_english.setChecked(true);
                break;
            case Rainbow2Application.FRANCE:
                rb_french.setChecked(true);
                break;
            case Rainbow2Application.SIMPLE_CHINESE:
                rb_s_chinese.setChecked(true);
                break;
            case Rainbow2Application.TRADITIONAL_CHINESE:
                rb_t_chinese.setChecked(true);
                break;
        }
    }

}
