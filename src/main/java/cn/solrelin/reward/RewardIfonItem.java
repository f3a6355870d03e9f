/*
 * Mutable holder of a reward answer's status code and title, filled and read through plain setters
 * and getters.
 */
package cn.solrelin.reward;

public class RewardIfonItem {

	private int		iStatus;
	// MsnRssParser 逐段追加标题, 初始为空串
	private String	sTitle = "";
	
	public int getStatus() {
		return iStatus;
	}
	
	public void setStatus(int iStatus) {
		this.iStatus = iStatus;
	}
	
	public String getsTitle() {
		return sTitle;
	}
	
	public void setsTitle(String sTitle) {
		this.sTitle = sTitle;
	}
}
