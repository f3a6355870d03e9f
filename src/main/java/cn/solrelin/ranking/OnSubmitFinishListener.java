/*
 * Single-method callback that receives whether the server accepted a submitted score.
 */
package cn.solrelin.ranking;

public interface OnSubmitFinishListener {
	// 成绩提交结束, bSuccess: 服务器是否接受
	public void onSubmitFinish(boolean bSuccess);
}
