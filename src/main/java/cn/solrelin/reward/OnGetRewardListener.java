/*
 * Single-method callback that receives the reward items of a successful claim.
 */
package cn.solrelin.reward;

import java.util.ArrayList;

public interface OnGetRewardListener {
	// 领取奖励成功时的奖励列表
	public void onGetReward(ArrayList<RewardItem> arrReward);
}
