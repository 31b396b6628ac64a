/*
 * Extracts a bundled native library from the classpath into a per-user temp folder, loads it, and
 * records which SDK version was extracted, alongside the result codes, their messages and an
 * output-name check used by Pencil. init() must set mLibPath first, because the version-file check
 * and the extraction both build their paths from it. It then compares version.txt with mSdkVersion
 * to decide whether to overwrite the extracted copy, copies the library for the current JVM data
 * model, loads it once, and writes the new version only after loading returns. Repeated calls
 * reuse the extracted file and skip the load.
 */
package com.lormenix.aisdk;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sdk的常量主要是用于定义错误代码
 * 
 */
public class Const {
	/**
	 * Error codes returned by Pencil.process: zero means success, negatives are failures, and
	 * getString maps each to a message.
	 */
	public static final int MERR_NORMAL = 0;
	public static final int MERR_READ_IMAGE_FAILED = -1;		// 图片读失败了
	public static final int MERR_LOAD_MODEL_FAILED = -2;		// 模型加载失败
	public static final int MERR_INVALID_PARAM = -3;			// 存在不可用的参数
	public static final int MERR_MODEL_INFERENCE_FAILED = -4;	// 模型推理失败
	public static final int MERR_OUT_FILENAME_NOT_LEGAL = -5;	// 输出文件名不合法
	public static final int MERR_ONLY_SINGLE_THREAD = -6;		// 当前模式只适合单线程
	public static final int MERR_INVALID_STREAM = -7;			// 图片流为空或不可用
	public static final int MERR_OTHER = -100;
	
	/**
	 * Activation results are positive, so they never collide with the error codes inside
	 * getString's single switch.
	 */
	public static final int MACT_SUCCESS = 1;					// 正常激活的
	public static final int MACT_TIME_PASSED = 2;				// 激活过，过期的
	public static final int MACT_FAILED = 3;					// 没激活成功
	
	
	/**
	 * Compared with the contents of version.txt; any mismatch forces the library to be extracted
	 * again.
	 */
	private static String mSdkVersion = "0.41";
	private static String mVesionFileName = "version.txt";	// sdk中lib的版本号
	private static boolean isNeedUpdateLib = false;
	private static boolean isLibLoaded = false;
	
	/**
	 * loadLib only loads entries whose name contains ".dll".
	 */
	private static String[] mLibs = { "pencil.dll"  };
	private static String mLibPath = "";
	/**
	 * Names both the subfolder under the temp directory and the root of the classpath resource
	 * path.
	 */
	private static String mSdkPath = "pencil_from_lormenix";
	
	public static void init() {
		
		String property = System.getProperty("java.io.tmpdir");
		// Dropping a trailing separator avoids a doubled one, e.g. "C:\Temp\" becomes "C:\Temp",
		// giving "C:\Temp/pencil_from_lormenix".
		if (property.endsWith("/") || property.endsWith("\\"))
			property = property.substring(0, property.length() - 1);
		mLibPath = property + "/" + mSdkPath;
		
		// The flag is read by loadFromJar, so it must be set before the extraction loop.
		isNeedUpdateLib = checkNeedUpdate();
		
		final String platformModel = System.getProperty("sun.arch.data.model");
		for( String lib : mLibs ) {
			loadFromJar(platformModel, lib);
		}
			
		// Loads from the folder just filled; loadLib returns at once if a library was already
		// loaded.
		init(mLibPath);
		
		// If loading throws, this is never reached and the old version file stays, so the next run
		// extracts again.
		if( isNeedUpdateLib ) {
			// 写入新的版本号
			String version = getSdkVersion();
			writeVersion(version);
			isNeedUpdateLib = false;
		}
	}
	
	/**
	 * Can be called directly with another folder, which must hold <path>/<data model>/<lib>.
	 */
	public static void init(String path) {
		loadLib(path);
		mLibPath = path;
	}
	
	private static void loadLib(String path) {
		if(isLibLoaded) {
			return;
		}
		if(path == null || path.length() == 0) {
			throw new IllegalArgumentException("libPath is empty");
		}
		if (path.endsWith("/") || path.endsWith("\\"))
			path = path.substring(0, path.length() - 1);
		final String platformModel = System.getProperty("sun.arch.data.model");

		String libExt = ".dll";
		for (String lib : mLibs) {
			if (lib.contains(libExt)) {
				// E.g. path "/tmp/pencil_from_lormenix" and model "64" load
				// "/tmp/pencil_from_lormenix/64/pencil.dll".
				System.load(path + File.separator + platformModel + File.separator + lib);
				
			}
		}
		isLibLoaded = true;
	}

	private static void loadFromJar(final String platform, final String filename) throws UnsatisfiedLinkError {
		String subPath = mLibPath + File.separator + platform;
		final File libraryDirectory = new File(subPath);
		if(!libraryDirectory.exists())
			libraryDirectory.mkdirs();
		
		String dllNeedFindPath = subPath + File.separator + filename;
		File dllFile = new File(dllNeedFindPath);
		// An existing copy is reused unless the version check asked for an update.
		if (dllFile.exists() && !isNeedUpdateLib)
			return;
		dllFile = new File(libraryDirectory, filename);
		
		// Classpath resource names use '/' on every OS.
		final String libraryPath = "/" + mSdkPath + '/' + platform + '/' + filename;
		
		final InputStream is = Const.class.getResourceAsStream(libraryPath);
		// With no bundled copy, an already extracted file is accepted; otherwise loading cannot
		// proceed.
		if (is == null) {
			if(dllFile.exists()) {
				return;
			} else {
				throw new UnsatisfiedLinkError("unable to find in " + libraryDirectory);
			}
			
		}
		// A stale copy is removed before rewriting; if it cannot be written, it stays and the copy
		// below is skipped.
		if (dllFile.exists() && dllFile.canWrite()) {
			dllFile.delete();
		}
		if (!dllFile.exists()) {
			final byte[] buf = new byte[512];

			BufferedOutputStream os = null;
			try {
				try {
					os = new BufferedOutputStream(new FileOutputStream(dllFile));
					// Copies in 512-byte chunks until read returns -1.
					for (int read; (read = is.read(buf)) > -1;) {
						os.write(buf, 0, read);
					}
				} finally {
					if (os != null) {
						os.close();
					}
					is.close();
				}
			} catch (IOException e) {
				// I/O failures surface as UnsatisfiedLinkError, the same type the missing-resource
				// case throws.
				throw new UnsatisfiedLinkError("Can't write library in " + dllFile);
			}
		}
	}
	
	public static String getLibPath(){
		return mLibPath;
	}
	public static String getSdkVersion(){
		return mSdkVersion;
	}
	
	/**
	 * Returns false only when version.txt exists and its text equals mSdkVersion.
	 */
	public static boolean checkNeedUpdate() {
		String versionfile = mLibPath + File.separator + mVesionFileName;
		File mfile = new File(versionfile);
		if(!mfile.exists())
			return true;
		
		String locver = getLocalVersion();
		if( "" == locver )
			return true;
		
		String sdkVer = getSdkVersion();
		if( !sdkVer.equals(locver))
			return true;
		return false;
	}
	
	/**
	 * An empty version is not written; write errors are only printed.
	 */
	static void writeVersion(String version){
		if( version.length()==0 )
			return;
		
		String libVerFilePath = mLibPath + File.separator + mVesionFileName;
		try {
			File mfile = new File(libVerFilePath);
			BufferedWriter bw = new BufferedWriter(new FileWriter(mfile, false)); // 就是不追加直接替换
			bw.write(version);
			bw.flush();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins all lines without separators, so "0.41\n" reads as "0.41"; returns "" when the file is
	 * missing or reading fails.
	 */
	static String getLocalVersion() {
		String locver = "";
		
		String libVerFilePath = mLibPath + File.separator + mVesionFileName;
		File mfile = new File(libVerFilePath);
		if(!mfile.exists())
			return locver;
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(mfile));// 构造一个BufferedReader类来读取文件
			String readline = "";// 行读取  
			StringBuffer sb = new StringBuffer();
			while ((readline = br.readLine()) != null) {  
				sb.append(readline);
			}  
			br.close();
			locver = sb.toString();
			return locver;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return locver;
	}
	
	// 图片文件名后缀是否合法
	public static boolean checkImageFilenameLegal(String filename){
		int ind = filename.lastIndexOf(".");
		String post = "";
		// Requires a dot after the first character, so ".png" and "png" fail, while "A.PNG" passes
		// after lowercasing.
		if( ind>0 ){
			post = filename.substring(ind+1);
			post = post.toLowerCase();
			
			String[] libarray = new String[]{"jpg", "png", "bmp", "gif"};
			int ind2 = 0;
			
			for( ind2=0; ind2<libarray.length; ind2++ ){
				if( libarray[ind2].equals(post)){
					return true;
				}	
			}
		}
			
		return false;
	}
	
	/**
	 * Serves both code families; unmapped values such as MERR_OTHER get the default message.
	 */
	public static String getString(int flag){
		switch (flag) {
		case MERR_NORMAL:
			return "正常计算";
		case MERR_READ_IMAGE_FAILED:
			return "图片读失败";
		case MERR_LOAD_MODEL_FAILED:
			return "模型加载失败";
		case MERR_INVALID_PARAM:
			return "存在不可用的参数";
		case MERR_MODEL_INFERENCE_FAILED:
			return "推理失败，库路径中存在中文";
		case MERR_OUT_FILENAME_NOT_LEGAL:
			return "输出文件名不合法";
		case MERR_ONLY_SINGLE_THREAD:
			return "目前模式只支持单线程";
		case MERR_INVALID_STREAM:
			return "图片流为空或不可用";
			
			
		case MACT_SUCCESS:
			return "激活成功";
		case MACT_TIME_PASSED:
			return "SDK过期了";
		case MACT_FAILED:
			return "激活失败";

		default:
			return "未知消息";
		}
	}
}
