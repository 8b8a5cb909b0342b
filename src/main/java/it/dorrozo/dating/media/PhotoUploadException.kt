/*
 * Carries a worker's error code as an exception. toOutputData and readErrorCode use the same
 * "error_code" key.
 */
package it.dorrozo.dating.media

import androidx.work.Data

class PhotoUploadException(
	val errorCode: Int,
	message: String? = null
) : RuntimeException(message) {

	/**
	 * Only the code is read back, and a missing key gives 0. Any message stored by toOutputData is
	 * not read here.
	 */
	constructor(outputData: Data) : this(readErrorCode(outputData))

	companion object {

		/** A failure that is no HTTP answer (network, parsing). */
		const val ERR_OTHER = 94

		fun readErrorCode(outputData: Data): Int {
			return outputData.getInt("error_code", 0)
		}

		fun toOutputData(errorCode: Int, message: String? = null): Data {
			val builder = Data.Builder()
			builder.putInt("error_code", errorCode)
			message?.apply {
				builder.putString("message", this)
			}
			return builder.build()
		}
	}
}
