// The app's native library "vellafen": number plate detection and plate colour for
// me.vellafen.imagepicker.NumberPlateDetector, over OpenCV.
#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <string>
#include <vector>

static void throwJava(JNIEnv *env, const char *cls, const std::string &msg) {
    jclass c = env->FindClass(cls);
    if (c) env->ThrowNew(c, msg.c_str());
}

// Each plate is 16 ints: its rectangle (x, y, width, height), its centre (x, y), the number of
// merged detections, 0, then its corners top-left, bottom-left, bottom-right, top-right (x, y).
extern "C" JNIEXPORT jintArray JNICALL
Java_me_vellafen_imagepicker_NumberPlateDetector_detectImpl(JNIEnv *env, jclass, jstring modelPath, jlong matAddr) {
    const char *path = env->GetStringUTFChars(modelPath, nullptr);
    std::string model(path);
    env->ReleaseStringUTFChars(modelPath, path);
    try {
        cv::CascadeClassifier cascade;
        bool loaded = false;
        try { loaded = cascade.load(model); } catch (const cv::Exception &) {}
        if (!loaded) {
            throwJava(env, "java/lang/IllegalArgumentException", "cannot load cascade " + model);
            return nullptr;
        }
        const cv::Mat &image = *reinterpret_cast<cv::Mat *>(matAddr);
        cv::Mat gray, equalized;
        if (image.channels() == 1) gray = image;
        else cv::cvtColor(image, gray, image.channels() == 4 ? cv::COLOR_RGBA2GRAY : cv::COLOR_RGB2GRAY);
        cv::equalizeHist(gray, equalized);
        std::vector<cv::Rect> plates;
        std::vector<int> hits;
        cascade.detectMultiScale(equalized, plates, hits, 1.1, 3);
        std::vector<jint> out;
        for (size_t i = 0; i < plates.size(); i++) {
            const cv::Rect &r = plates[i];
            int x2 = r.x + r.width, y2 = r.y + r.height;
            jint v[16] = {r.x, r.y, r.width, r.height, r.x + r.width / 2, r.y + r.height / 2,
                          hits[i], 0, r.x, r.y, r.x, y2, x2, y2, x2, r.y};
            out.insert(out.end(), v, v + 16);
        }
        jintArray result = env->NewIntArray((jsize) out.size());
        if (result) env->SetIntArrayRegion(result, 0, (jsize) out.size(), out.data());
        return result;
    } catch (const cv::Exception &e) {
        throwJava(env, "java/lang/RuntimeException", e.what());
        return nullptr;
    }
}

// The colour of the area inside the four points (x, y pairs) as {a, r, g, b}: the median of each
// channel over the area's middle (the four points drawn halfway to their centre), so a plate's
// background wins over its characters and a detection's margin. Null if that holds no pixel.
extern "C" JNIEXPORT jintArray JNICALL
Java_me_vellafen_imagepicker_NumberPlateDetector_getNPColorImpl(JNIEnv *env, jclass, jlong matAddr, jintArray pointVal) {
    if (pointVal == nullptr || env->GetArrayLength(pointVal) < 8) return nullptr;
    jint p[8];
    env->GetIntArrayRegion(pointVal, 0, 8, p);
    try {
        const cv::Mat &image = *reinterpret_cast<cv::Mat *>(matAddr);
        cv::Mat rgba;
        if (image.channels() == 4) rgba = image;
        else cv::cvtColor(image, rgba, image.channels() == 3 ? cv::COLOR_RGB2RGBA : cv::COLOR_GRAY2RGBA);
        cv::Mat mask = cv::Mat::zeros(rgba.size(), CV_8UC1);
        float cx = (p[0] + p[2] + p[4] + p[6]) / 4.f, cy = (p[1] + p[3] + p[5] + p[7]) / 4.f;
        std::vector<cv::Point> corners;
        for (int i = 0; i < 8; i += 2) corners.emplace_back(cvRound((p[i] + cx) / 2), cvRound((p[i + 1] + cy) / 2));
        cv::fillPoly(mask, std::vector<std::vector<cv::Point>>{corners}, cv::Scalar(255));
        cv::Rect box = cv::boundingRect(corners) & cv::Rect(0, 0, rgba.cols, rgba.rows);
        int count = box.area() ? cv::countNonZero(mask(box)) : 0;
        if (count == 0) return nullptr;
        jint median[4];
        for (int c = 0; c < 4; c++) {
            int hist[256] = {0};
            for (int y = box.y; y < box.y + box.height; y++) {
                const uchar *m = mask.ptr<uchar>(y), *v = rgba.ptr<uchar>(y);
                for (int x = box.x; x < box.x + box.width; x++) if (m[x]) hist[v[x * 4 + c]]++;
            }
            int seen = 0, value = 0;
            while (value < 255 && (seen += hist[value]) * 2 < count) value++;
            median[c] = value;
        }
        jint argb[4] = {median[3], median[0], median[1], median[2]};
        jintArray result = env->NewIntArray(4);
        if (result) env->SetIntArrayRegion(result, 0, 4, argb);
        return result;
    } catch (const cv::Exception &e) {
        throwJava(env, "java/lang/RuntimeException", e.what());
        return nullptr;
    }
}
