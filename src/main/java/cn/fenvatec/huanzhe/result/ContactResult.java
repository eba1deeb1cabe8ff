/*
 * Response type that adds nothing to the fields inherited from YLResult.
 */
package cn.fenvatec.huanzhe.result;

import cn.fenvatec.common.result.YLResult;

public class ContactResult extends YLResult {
}
