/*
 * Mutable pair of a reward's type and count; both stay 0 until their setters run.
 */
package cn.solrelin.reward;

public class RewardItem {

	private int		iType;
	private int		iCount;
	
	public int getType() {
		return iType;
	}
	
	public void setType(int iType) {
		this.iType = iType;
	}
	
	public int getCount() {
		return iCount;
	}
	
	public void setCount(int iCount) {
		this.iCount = iCount;
	}
}
