/*
 * Holds the integer result codes the UI layer reports: SUCCESS (0), a generic FAIL (-1), and
 * negative codes for specific failure points.
 */
package com.youku.shamigui.ui.util;

/**
 * Error codes come in blocks of ten per feature area, from -500 to -563. Within the sharing blocks
 * the last digit marks the stage that failed: 0 for the request, 1 for unparseable JSON, 2 for
 * data judged useless and 3 for an empty response. The produce-search block follows the same 0 to
 * 2 pattern.
 */
public class ERRContainer {
	
	/**
	 * These are compile-time constants that the compiler inlines into callers, so a changed value
	 * reaches other classes only when they are recompiled.
	 */
	public final static int FAIL = -1;
	public final static int SUCCESS = 0;
	
	/**
	 * shami制作couldNext出错搜索时返回第一条数据请求url错误包括ai服务器错误
	 */
	public final static int ERROR_PRODUCE_SEARCH_REQUEST_FAIL 		= -500;
	/**
	 * shami制作couldNext出错搜索时返回第一条数据回来解析json错误
	 */
	public final static int ERROR_PRODUCE_SEARCH_INVALID_JSON 		= -501;
	/**
	 * shami制作couldNext出错搜索时返回第一条数据回来判断json没用
	 */
	public final static int ERROR_PRODUCE_SEARCH_USELESS_DATA 		= -502;

	/**
	 * shami制作出错预览时下载upload的视频失败
	 */
	public final static int ERROR_PRODUCE_DOWNLOAD_FAIL 			= -510;

	/**
	 * shami制作出错预览或保存到我的作品时转码和模板融合失败
	 */
	public final static int ERROR_PRODUCE_TRANSCODE_FAIL			= -520;
	
	/**
	 * shami制作出错分享到多看某行为失败
	 */
	public final static int ERROR_SHARETOLINES_FAIL					= -530;

	
	
	/**
	 * 分享中心出错分享到优酷请求url错误
	 */
	public final static int ERROR_SQUARE_REQUEST_FAIL 				= -540;
	/**
	 * 分享中心出错分享到优酷json错误
	 */
	public final static int ERROR_SQUARE_INVALID_JSON 				= -541;
	/**
	 * 分享中心出错分享到优酷没用数据
	 */
	public final static int ERROR_SQUARE_USELESS_DATA 				= -542;
	/**
	 * 分享中心出错分享search请求失败(json相应空)
	 */
	public final static int ERROR_SQUARE_RESPONSE_FAIL 				= -543;

	

	/**
	 * 主题出错分享到多看请求url错误
	 */
	public final static int ERROR_SPECIALDETAIL_REQUEST_FAIL 		= -550;
	/**
	 * 主题出错分享到多看json错误
	 */
	public final static int ERROR_SPECIALDETAIL_INVALID_JSON 		= -551;
	/**
	 * 主题出错分享到多看没用数据
	 */
	public final static int ERROR_SPECIALDETAIL_USELESS_DATA 		= -552;
	/**
	 * 主题出错分享search请求失败(json相应空)
	 */
	public final static int ERROR_SPECIALDETAIL_RESPONSE_FAIL 		= -553;
	
	
	/**
	 * 首页分享到多看请求url错误
	 */
	public final static int ERROR_SHARE_REQUEST_FAIL 				= -560;
	/**
	 * 首页分享到多看json错误
	 */
	public final static int ERROR_SHARE_INVALID_JSON 				= -561;
	/**
	 * 首页分享到多看没用数据
	 */
	public final static int ERROR_SHARE_USELESS_DATA 				= -562;
	/**
	 * 首页分享search请求失败(json相应空)
	 */
	public final static int ERROR_SHARE_RESPONSE_FAIL 				= -563;

	
}
