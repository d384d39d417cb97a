/*
 * Declares argument-less start and stop callbacks.
 */
package ru.pelraro.mrgservice.billing;

interface OnLifecycleListener {
	void onStart();
	void onStop();
}
