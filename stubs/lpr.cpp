// Stand-in for the maker's lpr.dll: the JNI side of com.lormenix.aisdk.LPR. It finds plates with a
// simple rule of its own through Debian's OpenCV and reads them with Tesseract. Its licence server
// refuses every code.
#include <jni.h>
#include <locale>
#include <sstream>
#include <string>
#include <vector>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <tesseract/baseapi.h>

static tesseract::TessBaseAPI ocr;

static std::string utf(JNIEnv *env, jstring s) {
	const char *c = env->GetStringUTFChars(s, nullptr);
	std::string r(c);
	env->ReleaseStringUTFChars(s, c);
	return r;
}

extern "C" JNIEXPORT jint JNICALL Java_com_lormenix_aisdk_LPR_initJNI(JNIEnv *, jobject, jstring) {
	// A later call with the same language keeps the model already loaded.
	if (ocr.Init(nullptr, "eng") != 0)
		return -2;	// MERR_LOAD_MODEL_FAILED
	ocr.SetPageSegMode(tesseract::PSM_SINGLE_LINE);
	ocr.SetVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
	return 0;
}

extern "C" JNIEXPORT jint JNICALL Java_com_lormenix_aisdk_LPR_activeJNI(JNIEnv *, jobject, jstring) {
	return 3;	// MACT_FAILED
}

// Returns "confidence,left,top,right,bottom,plate;" for each plate read, NULL when none is found.
extern "C" JNIEXPORT jstring JNICALL Java_com_lormenix_aisdk_LPR_processJNI(JNIEnv *env, jobject, jstring filename,
		jstring outFilename, jint left, jint top, jint right, jint bottom) {
	cv::Mat img = cv::imread(utf(env, filename));
	if (img.empty())
		return env->NewStringUTF("-1");

	// No roi, or one of zero width or height within the image, means the whole image.
	cv::Rect whole(0, 0, img.cols, img.rows), roi = cv::Rect(left, top, right - left, bottom - top) & whole;
	if (roi.empty())
		roi = whole;

	// A plate is a light rectangle, clearly wider than tall, holding dark characters.
	cv::Mat grey, light;
	cv::cvtColor(img(roi), grey, cv::COLOR_BGR2GRAY);
	cv::threshold(grey, light, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
	std::vector<std::vector<cv::Point>> contours;
	cv::findContours(light, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);

	std::ostringstream plates;
	plates.imbue(std::locale::classic());
	for (const auto &contour : contours) {
		cv::Rect r = cv::boundingRect(contour);
		double dark = 1.0 - cv::countNonZero(light(r)) / (double)r.area();
		if (r.height < 12 || r.width < 2 * r.height || r.width > 8 * r.height
				|| cv::contourArea(contour) < 0.85 * r.area() || dark < 0.05 || dark > 0.6)
			continue;

		ocr.SetImage(grey(r).data, r.width, r.height, 1, (int)grey.step);
		char *text = ocr.GetUTF8Text();
		std::string plate;
		for (const char *c = text; *c; ++c)
			if (isalnum((unsigned char)*c))
				plate += *c;
		delete[] text;
		if (plate.empty())
			continue;

		r += roi.tl();
		plates << ocr.MeanTextConf() / 100.0 << ',' << r.x << ',' << r.y << ',' << r.x + r.width << ','
				<< r.y + r.height << ',' << plate << ';';
		cv::rectangle(img, r, cv::Scalar(0, 0, 255), 2);
		cv::putText(img, plate, cv::Point(r.x, std::max(r.y - 6, 16)), cv::FONT_HERSHEY_SIMPLEX, 0.8, cv::Scalar(0, 0, 255), 2);
	}

	std::string out = utf(env, outFilename);
	try {
		if (!out.empty() && !cv::imwrite(out, img))
			return env->NewStringUTF("-5");
	} catch (const cv::Exception &) {	// no writer for the extension, such as gif
		return env->NewStringUTF("-5");
	}
	return plates.tellp() > 0 ? env->NewStringUTF(plates.str().c_str()) : nullptr;
}
