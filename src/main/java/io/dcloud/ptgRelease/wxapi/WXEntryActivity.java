package io.dcloud.ptgRelease.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信登录回调Activity，直接继承io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity抽象类
 * */
public class WXEntryActivity extends AbsWXCallbackActivity {

}
