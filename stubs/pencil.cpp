// Stand-in for the maker's pencil.dll: the JNI side of com.lormenix.aisdk.Pencil, drawing with
// OpenCV's pencil sketch (Debian's libopencv-photo). Its licence server refuses every code.
#include <jni.h>
#include <string>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/photo.hpp>

extern "C" JNIEXPORT jint JNICALL Java_com_lormenix_aisdk_Pencil_initJNI(JNIEnv *, jobject, jstring) {
	return 0;
}

extern "C" JNIEXPORT jint JNICALL Java_com_lormenix_aisdk_Pencil_activeJNI(JNIEnv *, jobject, jstring) {
	return 3;	// MACT_FAILED
}

extern "C" JNIEXPORT jstring JNICALL Java_com_lormenix_aisdk_Pencil_processJNI(JNIEnv *env, jobject, jstring ipath, jstring opath) {
	const char *in = env->GetStringUTFChars(ipath, nullptr);
	cv::Mat img = cv::imread(in);
	env->ReleaseStringUTFChars(ipath, in);
	if (img.empty())
		return env->NewStringUTF("-1");

	cv::Mat grey, colour;
	cv::pencilSketch(img, grey, colour, 60, 0.07f, 0.02f);

	const char *out = env->GetStringUTFChars(opath, nullptr);
	bool written = true;
	try {
		written = !*out || cv::imwrite(out, grey);
	} catch (const cv::Exception &) {	// no writer for the extension, such as gif
		written = false;
	}
	env->ReleaseStringUTFChars(opath, out);
	return env->NewStringUTF(written ? "0" : "-5");
}
