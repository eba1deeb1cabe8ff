/*
 * Base fragment type for Huanzhe screens, bound to HuanzheApi.
 */
package cn.fenvatec.huanzhe.base;

import unnamed.BaseFragment;
import unnamed.HuanzheApi;

public abstract class HuanzheBaseFragment
        extends BaseFragment<HuanzheApi> {
}
