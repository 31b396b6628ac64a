/*
 * Wraps the native image processor: the constructor extracts and loads the library through
 * Const.init, then initializes the native side with that folder and keeps its result. process
 * refuses to run while that result is an error, checks the file names, calls the native method and
 * turns its returned text into a Const code. active does not depend on the init result.
 */
package com.lormenix.aisdk;

public class Pencil {
	
	// 原生的，进行初始化
	private native int initJNI(String libpath);
	// 原生进行激活
	private native int activeJNI(String act_code);
	// 对图片的处理
	private native String processJNI(String ipath, String opath);
	
	/**
	 * Native init result; any nonzero value makes every process call return it unchanged.
	 */
	private int mRetMsg = 0;
	
	public Pencil() {
		Const.init();
		mRetMsg = initJNI(Const.getLibPath());
	}
	
	// 设置激活码
	public int active(String active_code) {
		// Null becomes empty, so the native method never receives null.
		if( active_code == null )
			active_code = "";
		return activeJNI(active_code);
	}
	
	public int process(String input_filename, String output_filename) {
		if( mRetMsg != Const.MERR_NORMAL ) 
			return mRetMsg;
		// 输入文件合法性
		if( input_filename == null ) 
			return Const.MERR_INVALID_PARAM;
		// An empty output name skips the extension check and is passed on as "".
		if( output_filename == null ) 
			output_filename = "";
		// 输出文件合法性
		if( output_filename.length() > 0){
			if( !Const.checkImageFilenameLegal(output_filename) )
				return Const.MERR_OUT_FILENAME_NOT_LEGAL;
		}	
		
		String retMsg = processJNI(input_filename, output_filename);
		// A null native result counts as success; otherwise the first matching code wins and any
		// other text returns MERR_NORMAL.
		if( retMsg == null )
			return Const.MERR_NORMAL;
		
		// 整理下输出，是个数字格式的
		if( retMsg.contains("-1") )
			return Const.MERR_READ_IMAGE_FAILED;
		// Checks run in order, so text such as "-10" contains "-1" and yields
		// MERR_READ_IMAGE_FAILED.
		if( retMsg.contains("-2") )
			return Const.MERR_LOAD_MODEL_FAILED;
		if( retMsg.contains("-3") )
			return Const.MERR_INVALID_PARAM;
		if( retMsg.contains("-4") )
			return Const.MERR_MODEL_INFERENCE_FAILED;
		if( retMsg.contains("-5") )
			return Const.MERR_OUT_FILENAME_NOT_LEGAL;
		if( retMsg.contains("-6") )
			return Const.MERR_ONLY_SINGLE_THREAD;
		
		return Const.MERR_NORMAL;
	}
}
