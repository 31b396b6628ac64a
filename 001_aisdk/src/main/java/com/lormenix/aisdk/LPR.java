/*
 * Java front end to a native plate recognizer. The constructor extracts and loads the libraries
 * through Const and runs native init once, keeping its status. process validates its arguments,
 * passes the image path, optional output image path and region of interest to the native side,
 * then turns the returned text into EventInfo entries. active forwards an activation code and
 * returns the native result.
 */
package com.lormenix.aisdk;

import java.util.List;

public class LPR {
	/**
	 * Native init status; while it is not MERR_NORMAL, every process call returns it without doing
	 * any work.
	 */
	private int mRetMsg = 0;

	// 本地方法
	private native int activeJNI(String active_code);

	private native int initJNI(String libPath);

	private native String processJNI(String filename, String outFilename, int left, int top, int right, int bottom);

	public LPR(){
		// Const.init must run first so that getLibPath points at the extracted folder.
		Const.init();
		mRetMsg = initJNI(Const.getLibPath());
	}

	public int active(String active_code){
		if(active_code == null){
			// A null code becomes an empty string, so activeJNI never receives null.
			active_code = "";
		}

		return activeJNI(active_code);
	}

	public int process(String filename, String outFilename, Rect roi, List<EventInfo> eventInfos){
		if(mRetMsg != Const.MERR_NORMAL){
			return mRetMsg;
		}

		if((filename == null) || (eventInfos==null)){
			return Const.MERR_INVALID_PARAM;
		}

		if(outFilename == null){
			outFilename = "";
		}

		// 只有在输出文件名不为空的情况下，才判断其合理性
		if(outFilename.length()>0 && !Const.checkImageFilenameLegal(outFilename)){
			return Const.MERR_OUT_FILENAME_NOT_LEGAL;
		}

		// The caller's list is emptied only after the argument checks pass, so early errors leave
		// its previous content in place.
		eventInfos.clear();

		String contents = "";
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		// When no region is given, all-zero coordinates are passed.
		if(roi == null){
			contents = processJNI(filename, outFilename, left, top, right, bottom);
		}else{
			// Boxes with zero width or height pass; only inverted ones are rejected.
			if(roi.left > roi.right){
				return Const.MERR_INVALID_PARAM;
			}else if(roi.top > roi.bottom){
				return Const.MERR_INVALID_PARAM;
			}

			left = roi.left;
			top = roi.top;
			right = roi.right;
			bottom = roi.bottom;

			contents = processJNI(filename, outFilename, left, top, right, bottom);
		}

		// A null result is reported as success with the list left empty.
		if(contents == null){
			return Const.MERR_NORMAL;
		}

		// Error status is found by substring, checked in this order; e.g. a reply of "-2" returns
		// MERR_LOAD_MODEL_FAILED. Any other text without ';' gives MERR_OTHER.
		if(contents.contains("-1")){
			return Const.MERR_READ_IMAGE_FAILED;
		}else if(contents.contains("-2")){
			return Const.MERR_LOAD_MODEL_FAILED;
		}else if(contents.contains("-4")){
			return Const.MERR_MODEL_INFERENCE_FAILED;
		}else if(contents.contains("-8")){
			return Const.MERR_NOT_READY;
		}else if(!contents.contains(";")){
			return Const.MERR_OTHER;
		}

		/////////////////////////////////////////////////////////////////////////
        // 返回格式：置信度,left,top,right,bottom,车牌号;...

        String[] records = contents.split(";");
        for(int ind1=0; ind1<records.length; ++ind1){
        	String[] fields = records[ind1].split(",");
        	float confidence = Float.valueOf(fields[0]);
        	left = Integer.valueOf(fields[1]);
			top = Integer.valueOf(fields[2]);
			right = Integer.valueOf(fields[3]);
			bottom = Integer.valueOf(fields[4]);
			String plateNo = fields[5];

			Rect rect = new Rect(left, top, right, bottom);
			EventInfo e = new EventInfo(rect, confidence, plateNo);

			eventInfos.add(e);
        }

		return Const.MERR_NORMAL;
	}

}
