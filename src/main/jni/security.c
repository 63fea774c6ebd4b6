/* The app's "security" library: URLContainer loads it; Java calls nothing in it. */
#include <jni.h>
