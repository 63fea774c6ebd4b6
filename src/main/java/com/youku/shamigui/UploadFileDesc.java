/*
 * Holds one upload's result; every field starts as an empty string.
 */
package com.youku.shamigui;

class UploadFileDesc
{
	String hash = "";
	String vid = "";
	String FileName = "";
	String MovieUrl = "";
	String PicUrl = "";
}
