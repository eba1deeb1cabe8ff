package cn.fenvatec.huanzhe.base;

import com.scliang.core.base.BaseActivity;

import unnamed.HuanzheApi;

/**
 * 用于标示Huanzhe App的Activity
 */

public abstract class HuanzheBaseActivity
        extends BaseActivity<HuanzheApi> {
}
