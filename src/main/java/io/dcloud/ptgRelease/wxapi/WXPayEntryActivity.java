package io.dcloud.ptgRelease.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付回调Activity，直接继承io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity抽象类
 * */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
