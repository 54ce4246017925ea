/* native-lib: the backend's URLs and the proxy username, set by the build (pom.xml). */
#include <jni.h>

#define STRING_FUNCTION(name, value) \
    JNIEXPORT jstring JNICALL Java_org_mozilla_focus_mine_splash_SplashActivity_##name(JNIEnv *env, jobject thiz) { \
        return (*env)->NewStringUTF(env, value); \
    }

STRING_FUNCTION(updateStatusUrl, BACKEND_URL "/status.json")
STRING_FUNCTION(proxySsl, BACKEND_URL "/ssl.json")
STRING_FUNCTION(proxyHttp, BACKEND_URL "/http.json")
STRING_FUNCTION(proxyUsername, PROXY_USERNAME)
