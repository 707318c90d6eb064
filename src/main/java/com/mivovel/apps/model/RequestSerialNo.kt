/*
 * Wraps one serial number, which Gson serializes under the key serial_no.
 */
package com.mivovel.apps.model

import com.google.gson.annotations.SerializedName

class RequestSerialNo() {

    @SerializedName("serial_no") var serialNo: String = ""
}
