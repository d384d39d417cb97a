/*
 * Declares purchase-validation outcome callbacks; a failure adds a numeric code to the message,
 * data and map.
 */
package ru.pelraro.mrgservice.billing;

import ru.pelraro.mrgservice.MRGSMap;

interface OnPurchaseValidationListener {
	void requestFail(int code, String message, String data, MRGSMap dictionaryWithUserInfo);
	void requestSuccess(String message, String data, MRGSMap extra);
}
