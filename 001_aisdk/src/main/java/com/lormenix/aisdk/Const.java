/*
 * Unpacks native libraries bundled as classpath resources into a folder under the JVM temp
 * directory and loads the DLL entries with System.load. It also keeps a version file there, so
 * later runs copy the files again only when the stored version differs from the SDK version.
 * init() sets the folder path, then checkNeedUpdate decides whether existing files are
 * overwritten, then loadFromJar copies each file, loadLib loads them once per process, and finally
 * the version is written. The class also holds the status codes shared with the native side, their
 * messages, and an output-filename extension check.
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

public class Const {
	/**
	 * Error codes are zero or negative and activation results are positive, so getString can map
	 * both sets in one switch without clashes.
	 */
	public final static int MERR_NORMAL = 0;				// 算法运行正常，可以继续计算
	public final static int MERR_READ_IMAGE_FAILED = -1;	// 读图失败
	public final static int MERR_LOAD_MODEL_FAILED = -2;	// 模型加载失败
	public final static int MERR_INVALID_PARAM = -3;		// 参数有误
	public final static int MERR_MODEL_INFERENCE_FAILED = -4;
	public final static int MERR_OUT_FILENAME_NOT_LEGAL = -5;	// 输出文件名有误
	public final static int MERR_ONLY_SINGLE_THREAD = -6;	// 当前授权模式仅支持单线程
	public final static int MERR_INVALID_STREAM = -7;		// 从流中读到的数据为空
	public final static int MERR_NOT_READY = -8;			// 运行环境不完备，缺少文件或缺少依赖库
	public final static int MERR_OTHER = -100;				// 未知错误，需要定位错误

	// 激活返回值
	public final static int MACT_SUCCESS = 1;				// 激活成功
	public final static int MACT_TIME_PASSED = 2;			// SDK过期了
	public final static int MACT_FAILED = 3;				// 激活失败

	private static String mSdkVersion = "0.42";								// SDK版本定义
	private static String mVesionFileName = "version.txt";					// 存储sdk版本的文件
	/**
	 * Set by init before extraction and read by loadFromJar; reset to false once the version file
	 * has been written.
	 */
	private static boolean isNeedUpdateLib = false;							// 是否需要更新库文件
	/**
	 * Guards loadLib so that repeated init calls in one JVM do not load the DLLs twice.
	 */
	private static boolean isLibLoaded = false;								// 库是否已经被加载过，如果已经被加载了就不要重复加载了
	/**
	 * loadLib loads the entries in this order, so each DLL comes after the ones it depends on. The
	 * non-DLL entries are only extracted. Resources are looked up under
	 * /<mSdkPath>/<bitness>/<name>.
	 */
	private static String[] mLibs = {
			"svml_dispmd.dll",
			"libmmd.dll",
			"tbb.dll",
			"mkl_tiny_tbb.dll",
			"inference_engine.dll",
			"MKLDNNPlugin.dll",
			"cpu_extension.dll",
			"opencv_core412.dll",
			"opencv_imgproc412.dll",
			"opencv_imgcodecs412.dll",
			"opencv_flann412.dll",
			"opencv_features2d412.dll",
			"opencv_calib3d412.dll",
			"opencv_objdetect412.dll",
			"inference_engine.dll",
			"opencv_dnn412.dll",
			"format_reader.dll",
			"plugins.xml",
			"lpr.dll",
			"ziti.ttc", };		// dll依赖关系

	/**
	 * Empty until init runs; checkNeedUpdate and the version file helpers build their paths from
	 * it, so they must run after it is set.
	 */
	private static String mLibPath = "";	// 库目录
	private static String mSdkPath = "lpr_from_lormenix";		// 设置本SDK自己的目录文件夹名称

	// 释放库文件，需要先调用init，才能进行计算
	static public void init(){
		// 获取缓存区的路径
		String localPath = System.getProperty("java.io.tmpdir");
		// 如果字符串结尾是\或者/，则将其去掉
		if(localPath.endsWith("/") || localPath.endsWith("\\")){
			// Strips one trailing separator so the joined path has no doubled slash, e.g. "/tmp/"
			// becomes "/tmp" and then "/tmp/" plus mSdkPath.
			localPath = localPath.substring(0, localPath.length()-1);
		}

		// Must be set before checkNeedUpdate, which reads the version file inside this folder.
		mLibPath = localPath + "/" + mSdkPath;
		isNeedUpdateLib = checkNeedUpdate();

		// 获取位数, 32或64
		String ver = System.getProperty("sun.arch.data.model");

		// 将所有库释放到..Temp/lpr_from_lormenix目录中
		for (String lib : mLibs) {
			// 从jar包中加载
			loadFromJar(ver, lib);
		}

		// Loads from the folder just filled; loadLib appends the bitness subfolder itself.
		init(mLibPath);

		// The version is written only after every file was extracted and loaded, so an
		// UnsatisfiedLinkError earlier leaves the old version in place and the next run extracts
		// again.
		if(isNeedUpdateLib){
			// 写入版本信息
			String sdkVersion = getSdkVersion();
			writeVersion(sdkVersion);

			isNeedUpdateLib = false;
		}
	}

	// 从指定目录加载lpr相关的所有dll, 并进行初始化
	// 在调试过程中，不需要复制dll则可以使用本库。
	static public void init(String libPath){
		// Loads before storing the path, so mLibPath keeps its old value if loading throws.
		loadLib(libPath);

		mLibPath = libPath;
	}

	private static void loadLib(String libPath){
		// Returns early even when libPath differs from the path used for the first load.
		if(isLibLoaded){
			return;
		}

		if(libPath == null || libPath.length()==0){
			throw new IllegalArgumentException("libPath is empty");
		}

		if(libPath.endsWith("/") || libPath.endsWith("\\")){
			libPath = libPath.substring(0, libPath.length()-1);
		}

		// 获取位数, 32或64
		String ver = System.getProperty("sun.arch.data.model");
		String ext = ".dll";
		for(String lib : mLibs){
			// Only entries containing ".dll" are loaded; the rest stay as extracted files.
			if(lib.contains(ext)){
				System.load(libPath + File.separator + ver + File.separator + lib);
			}
		}

		isLibLoaded = true;
	}

	// 将动态链接库拷贝到系统的临时用户文件夹中
	private static void loadFromJar(String sub_path, String filename) throws UnsatisfiedLinkError{
		// The target is <mLibPath>/<bitness>, and the folder is created when missing.
		String dll_path = mLibPath + File.separator + sub_path;

		// 0.判断文件夹是否存在, 如果不存在则创建之
		File tempDir = new File(dll_path);
		if(!tempDir.exists()){
			tempDir.mkdirs();
		}

		// 1.判断将要释放的文件是否存在，如果存在且无需更新则不用释放
		String filename_path = dll_path + File.separator + filename;
		File filename_pathFile = new File(filename_path);
		// Existing files are kept unless an update is due, so a normal run does no copying.
		if(filename_pathFile.exists() && (isNeedUpdateLib == false)){
			return;
		}
		// 获取将要写入到的文件
		File dllFile = new File(tempDir, filename);

		// 2.打开jar包中的资源，如 /lpr_from_lormenix/64/lpr.dll
		// 注意：路径以/开头，相对于classpath根目录
		InputStream in = Const.class.getResourceAsStream("/" + mSdkPath + "/" + sub_path + "/" + filename);
		// A resource missing from the classpath is tolerated when a copy already exists on disk;
		// otherwise extraction stops with an error.
		if (in == null) {  // 出错处理
			if(dllFile.exists()){
				return;
			}else{
				throw new UnsatisfiedLinkError("unable to find in " + tempDir);
			}
		}

		// 3.如果已存在且可写，则先删除
		if(dllFile.exists() && dllFile.canWrite()){
			dllFile.delete();	// 删除文件
		}

		if(!dllFile.exists()){	// 文件不存在，需要释放
			// Copies in 512-byte chunks until read returns -1. Both streams are closed in finally
			// before any IOException is rethrown as UnsatisfiedLinkError.
			byte[] buffer = new byte[512];
			BufferedOutputStream out = null;
			try {
				try {
					out = new BufferedOutputStream(new FileOutputStream(dllFile));
					int readed;
					while ((readed = in.read(buffer)) > -1) {
						out.write(buffer, 0, readed);
					}
				} finally {
					if (out != null) out.close();
					in.close();
				}
			} catch (IOException ex) {
				throw new UnsatisfiedLinkError("Can't write library in " + dllFile);
			}
		}
	}


	static public String getLibPath(){
		return mLibPath;
	}


	static public String getSdkVersion(){
		return mSdkVersion;
	}

	// 是否需要更新lib库
	static public boolean checkNeedUpdate(){
		// 1.判断版本文件是否存在，如果不存在则返回true，可以释放
		String filename_path = mLibPath + File.separator + mVesionFileName;
		File filename_pathFile = new File(filename_path);
		// A missing version file means nothing has been recorded, so every file is extracted.
		if(!filename_pathFile.exists()){
			return true;
		}

		// 获取存储的版本号
		String localVersion = getLocalVersion();
		if ("" == localVersion){	// 本地版本号不存在
			return true;
		}

		// 拿到SDK中的版本号，比较本地文件中的版本号与SDK中的版本号
		String sdkVersion = getSdkVersion();
		// Any difference, newer or older, triggers re-extraction; e.g. a stored "0.41" against
		// "0.42" returns true.
		if(!sdkVersion.equals(localVersion)){
			return true;
		}

		return false;
	}

	// 将版本号写入到文件中
	static void writeVersion(String version){
		// An empty version is ignored and the file is left as it is.
		if(version.length() == 0){
			return;
		}

		// 版本文件位于库目录中
		String filename = mLibPath + File.separator + mVesionFileName;

		try {
			File file = new File(filename);
			// Opened with append set to false, so the file holds only the latest version. Errors
			// are printed and swallowed, and the next run then simply extracts again.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));

			bw.write(version);
			bw.flush();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取本地版本号
	static String getLocalVersion(){
		String version = "";

		// 版本文件位于库目录中
		String filename = mLibPath + File.separator + mVesionFileName;
		File file = new File(filename);
		if(!file.exists()){
			return version;
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String readline = "";
			StringBuffer sb = new StringBuffer();
			// Joins all lines without separators, so a trailing newline in the file does not
			// affect the comparison in checkNeedUpdate.
			while ((readline = br.readLine()) != null) {
				sb.append(readline);
			}

			br.close();
			version = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Accepts only the jpg, png, bmp and gif extensions, ignoring case. For example, "out.PNG"
	 * passes, while "out" and ".png" fail because the dot must follow at least one character.
	 */
	static public boolean checkImageFilenameLegal(String filename){
		int i = filename.lastIndexOf(".");
		String ext = "";
		if(i > 0){
			ext = filename.substring(i+1).toLowerCase();
			String[] extLibs = {"jpg", "png", "bmp", "gif"};
			for(int ind=0; ind<extLibs.length; ++ind){
				if(extLibs[ind].equals(ext)){
					return true;
				}
			}

			return false;
		}else{
			return false;
		}
	}

	/**
	 * Maps both error and activation codes to Chinese messages; any unlisted value gets the
	 * default message.
	 */
	static public String getString(int flag){
		switch (flag) {
		case MERR_NORMAL:
			return "正常计算";

		case MACT_SUCCESS:
			return "激活成功";

		case MACT_TIME_PASSED:
			return "SDK过期了";

		case MACT_FAILED:
			return "激活失败";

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

		case MERR_NOT_READY:
			return "缺少文件";

		default:
			return "未知消息";
		}
	}
}
