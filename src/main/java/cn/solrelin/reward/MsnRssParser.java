/*
 * Builds reward data from a SAX stream of XML. startDocument creates the reward-info object. An
 * opening reward element starts a new list, and each item element starts a new RewardItem, which
 * its closing tag adds to that list. Text is sent to a field according to the tag currently open,
 * so only leaf tags like status, title, type and value are read. Callers read the results through
 * the two getters after parsing.
 */
package cn.solrelin.reward;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MsnRssParser extends DefaultHandler {

	private RewardIfonItem		rewardInfo;
	private ArrayList<RewardItem>		arrReward;
	private RewardItem					reward;
	
	/**
	 * Holds the local name of the most recent open element, and is cleared at each closing tag.
	 * Whitespace between elements therefore matches no tag.
	 */
	private String			sCurTag;
	
	public RewardIfonItem getRewardInfo() {
		return rewardInfo;
	}
	
	public ArrayList<RewardItem> getRewardList() {
		return arrReward;
	}
	
	@Override
	public void startDocument() throws SAXException {
		rewardInfo = new RewardIfonItem();
		sCurTag = "";
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// This matches on localName, which is only filled when the reader is namespace aware.
		sCurTag = localName;
		
		if (sCurTag.equals("reward")) {
			arrReward = new ArrayList<RewardItem>();
		} else if (sCurTag.equals("item")) {
			reward = new RewardItem();
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// The list is only created by an earlier reward element, so item elements are expected
		// inside one.
		if (localName.equals("item")) {
			arrReward.add(reward);
		}
		
		sCurTag = "";
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		
		if (sCurTag.equals("status")) {
			// Numeric fields are trimmed before Integer.valueOf. Text that is not a number throws
			// NumberFormatException out of the parse.
			rewardInfo.setStatus(Integer.valueOf(new String(ch, start, length).trim()));
		} else if (sCurTag.equals("title")) {
			String s = new String(ch, start, length);
			// Title text is appended, not assigned, because SAX may deliver one text node across
			// several characters() calls.
			rewardInfo.setsTitle(rewardInfo.getsTitle() + s);
		} else if (sCurTag.equals("type")) {
			reward.setType(Integer.valueOf(new String(ch, start, length).trim()));
		} else if (sCurTag.equals("value")) {
			reward.setCount(Integer.valueOf(new String(ch, start, length).trim()));
		}
	}
}
