/*
 * Shows a settings screen for the player choice, image scaling and image display time, with unbind
 * and reset actions, driven by D-pad focus and clicks. onCreate reads the token and premium flag
 * from the launching intent, wires nine buttons through initView, then fills the value labels with
 * loadData. Each click writes one setting through ConfigUtil and then re-reads every label, so the
 * labels mirror stored config rather than local state. Leaving by the back button or the back key
 * relaunches the app's launcher entry instead of only closing this screen.
 */
package com.mellenor.tplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.finogeeks.lib.applet.client.FinAppClient;
import com.mellenor.tplayer.R;
import com.mellenor.tplayer.activity.base.BaseActivity;
import com.mellenor.tplayer.components.Constants;
import com.mellenor.tplayer.utils.ApiUtil;
import com.mellenor.tplayer.utils.ConfigUtil;
import com.mellenor.tplayer.utils.SpUtil;
import com.mellenor.tplayer.utils.ToastUtil;

public class ConfigActivity extends BaseActivity {

    private static final String TAG = "ConfigActivity";

    private Button btnCfgPlayer1;
    private Button btnCfgPlayer2;

    private Button btnCfgImage1;
    private Button btnCfgImage2;

    private Button btnCfgTime1;
    private Button btnCfgTime2;

    private TextView txtCfgTime;

    private Button btnCfgUnbind;
    private Button btnCfgDefault;
    private Button btnCfgBack;

    /**
     * Passed to ApiUtil.unbind when the user confirms unbinding. It is null if the intent carried
     * no token.
     */
    private String TOKEN;
    /**
     * Gates the image scaling and display time buttons. It is false when the extra is absent.
     */
    private boolean isSvip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Intent intent = this.getIntent();
        TOKEN = intent.getStringExtra("TOKEN");
        isSvip = intent.getBooleanExtra("isSvip", false);
        initView();
        loadData();
    }

    private void initView() {
        // 初始化UI事件
        btnCfgPlayer1 = this.findViewById(R.id.btnCfgPlayer1);
        btnCfgPlayer2 = this.findViewById(R.id.btnCfgPlayer2);

        this.btnCfgImage1 = this.findViewById(R.id.btnCfgImage1);
        this.btnCfgImage2 = this.findViewById(R.id.btnCfgImage2);


        this.btnCfgTime1 = this.findViewById(R.id.btnCfgTime1);
        this.btnCfgTime2 = this.findViewById(R.id.btnCfgTime2);

        this.btnCfgUnbind = this.findViewById(R.id.btnCfgUnbind);
        this.btnCfgDefault = this.findViewById(R.id.btnCfgDefault);
        this.btnCfgBack = this.findViewById(R.id.btnCfgBack);

        this.btnCfgBack.requestFocus();

        this.txtCfgTime = this.findViewById(R.id.txtCfgTime);

        // Lists the same nine buttons as setButtonActive. A button added to the layout must go
        // into both arrays to get listeners and highlight resets.
        Button[] allButtons = {
                this.btnCfgPlayer1, this.btnCfgPlayer2,
                this.btnCfgImage1, this.btnCfgImage2,
                this.btnCfgTime1, this.btnCfgTime2,
                this.btnCfgBack, this.btnCfgUnbind, this.btnCfgDefault,
        };
        for (final Button button : allButtons) {
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setButtonActive(v, hasFocus);
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cases that return early, for a non-premium user or a reached time limit,
                    // skip the loadData refresh at the end. Every case that breaks reaches it.
                    switch (v.getId()) {
                        case R.id.btnCfgPlayer1:
                            ConfigUtil.setPlayerType(getApplicationContext(), "txplayer");
                            break;

                        case R.id.btnCfgPlayer2:
                            ConfigUtil.setPlayerType(getApplicationContext(), "aliplayer");
                            break;

                        case R.id.btnCfgImage1:
                            if (!isSvip) {
                                ToastUtil.show(getApplicationContext(), "您还未开通高级会员");
                                return;
                            }
                            ConfigUtil.setImageScaled(getApplicationContext(), "1");
                            break;

                        case R.id.btnCfgImage2:
                            if (!isSvip) {
                                ToastUtil.show(getApplicationContext(), "您还未开通高级会员");
                                return;
                            }
                            ConfigUtil.setImageScaled(getApplicationContext(), "2");
                            break;

                        case R.id.btnCfgTime1:
                            if (!isSvip) {
                                ToastUtil.show(getApplicationContext(), "您还未开通高级会员");
                                return;
                            }

                            // An unset time counts as 15, so the first press stores 16. The cap is
                            // 60: from 59 one press stores 60, and at 60 the click returns without
                            // writing.
                            Integer time1 = ConfigUtil.getImageShowTime(getApplicationContext());
                            if (time1 == null) {
                                time1 = 15;
                            }

                            if (time1 >= 60) {
                                return;
                            }
                            time1++;
                            ConfigUtil.setImageShowTime(getApplicationContext(), time1);
                            break;

                        case R.id.btnCfgTime2:
                            if (!isSvip) {
                                ToastUtil.show(getApplicationContext(), "您还未开通高级会员");
                                return;
                            }

                            // Mirrors the increase. An unset time counts as 15, so the first press
                            // stores 14. The floor is 3: from 4 one press stores 3, and at 3
                            // nothing is written. Together the two buttons keep the time between 3
                            // and 60 seconds.
                            Integer time2 = ConfigUtil.getImageShowTime(getApplicationContext());
                            if (time2 == null) {
                                time2 = 15;
                            }

                            if (time2 <= 3) {
                                return;
                            }
                            time2--;
                            ConfigUtil.setImageShowTime(getApplicationContext(), time2);
                            break;

                        case R.id.btnCfgUnbind:
                            // Only the confirm button acts. show() returns at once, so the
                            // loadData after the switch runs before the user answers.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
                            builder.setTitle("确定要解除绑定吗").setMessage(R.string.menu_next);
                            builder.setNeutralButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // After the server unbind call, the stored token and screen
                                    // orientation setting are blanked. The launcher activity is
                                    // then started with CLEAR_TOP and this screen finishes, so the
                                    // app flow restarts without a token.
                                    ApiUtil.unbind(TOKEN);
                                    //clear data
                                    SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                                    SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING, "");
                                    //重启app
                                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);//配置页面关闭动画
                                }
                            });
                            builder.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                            break;

                        case R.id.btnCfgDefault:
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(ConfigActivity.this);
                            builder2.setTitle("确定要恢复默认配置吗").setMessage(R.string.menu_next);
                            builder2.setNeutralButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 恢复默认设置
                                    ConfigUtil.resetConfig(getApplicationContext());
                                    // Runs again here because the refresh after the switch already
                                    // ran when the dialog opened, before the reset.
                                    loadData();
                                }
                            });
                            builder2.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder2.show();
                            break;

                        case R.id.btnCfgBack:
                            restartApp();
                            break;

                        default:
                            break;
                    }
                    // Re-reads every stored value so the labels reflect the change just written.
                    loadData();
                }
            });
        }
    }

    /**
     * Derives each label from ConfigUtil, not from button state. The player label shows primary
     * when isTxPlayer is true and backup otherwise.
     */
    private void loadData() {
        // 播放器
        TextView txtView = this.findViewById(R.id.txtCfgPlayer);
        if (ConfigUtil.isTxPlayer(getApplicationContext())) {
            txtView.setText("播放器(主)");
        } else {
            txtView.setText("播放器(备)");
        }

        // 图片缩放
        txtView = this.findViewById(R.id.txtCfgImage);
        // Has three states: null means no choice is stored and shows the unset label, true shows
        // the default label, and false shows the full-screen label.
        Boolean isImageScaled = ConfigUtil.isImageKeepScaled(ConfigActivity.this);
        if (null == isImageScaled) {
            txtView.setText("缺省");
        } else if (isImageScaled) {
            txtView.setText("默认");
        } else {
            txtView.setText("全屏");
        }

        // 图片显示时长
        txtView = this.findViewById(R.id.txtCfgTime);
        // A null time shows the unset label, not the 15 that the buttons fall back to. Otherwise
        // the value is shown with a seconds suffix, so 16 becomes "16 秒".
        Integer currTime = ConfigUtil.getImageShowTime(getApplicationContext());
        if (currTime == null) {
            txtView.setText("缺省");
        } else {
            txtView.setText(currTime + " 秒");
        }

        // show tbs info
        txtView = this.findViewById(R.id.txtCfgTbs);
        // Shows whether the X5 web engine has finished initializing. If the query throws, the
        // stack trace is printed and the label keeps its layout text.
        try {
            txtView.setText(FinAppClient.INSTANCE.isX5InitFinished(this) ? "启用" : "未启用");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repaints all nine buttons on each focus change. When v gains focus, it gets the active
     * background and white text. Every other button, and v itself when it loses focus, gets the
     * inactive background and red text.
     */
    private void setButtonActive(View v, boolean isActive) {
        Button[] allButtons = {
                this.btnCfgPlayer1, this.btnCfgPlayer2,
                this.btnCfgImage1, this.btnCfgImage2,
                this.btnCfgTime1, this.btnCfgTime2,
                this.btnCfgBack, this.btnCfgUnbind, this.btnCfgDefault,
        };
        for (Button button : allButtons) {
            if (button.getId() == v.getId() && isActive) {
                button.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_navigation));
                button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            } else {
                button.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_navigation_cancle));
                button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorMainRed));
            }
        }
    }

    /**
     * The back key restarts the app just as the back button does. The method returns false for
     * every key and never calls the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                restartApp();
                break;
        }
        return false;
    }

    /**
     * Relaunches the package's launcher activity with CLEAR_TOP, finishes this screen, and applies
     * the fade animation to the transition.
     */
    private void restartApp() {
        //重启app
        Intent restartIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(restartIntent);
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);//配置页面关闭动画
    }
}
