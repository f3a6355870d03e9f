/*
 * Shared constants: version strings, a namespace string, and a no-network message in Chinese,
 * Japanese and English.
 */
package cn.solrelin.util;

public class EMConstant {
	// 版本信息
	public final static String VERSION_CODE = "2.0";
	public final static String VERSION_NAME = "2.0";
	
	// 命名空间
	public final static String NAMESPACE = "http://www.appmaker.example";
	
	// 错误信息（中文）
	public static final String ERROR_INFO_ZH = "无法连接到互联网";
	// 错误信息（日文）
	public static final String ERROR_INFO_JA = "ネットワークに接続していません";
	// 错误信息（英文）
	public static final String ERROR_INFO_EN = "Unable to connect to the Internet";
}
