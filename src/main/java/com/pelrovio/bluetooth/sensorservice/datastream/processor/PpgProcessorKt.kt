@file:JvmName("PpgProcessorKt")

package com.pelrovio.bluetooth.sensorservice.datastream.processor

/** PPG sampling frequency */
private const val PPG_SAMPLING_FREQUENCY = 64.0 //Hz

/** Maximum number of PPG samples received in one frame */
private const val PPG_DATA_NUM_SAMPLES = 17
/** Length of buffer used to retrieve the PPG data */
private const val PPG_DATA_BUF_SIZE_BYTES = 68
/** Number of bytes for each data sample */
private const val PPG_DATA_SAMPLE_SIZE = 16
/** Number of PPG channels: red and IR */
private const val PPG_DATA_NUM_CHN = 2
/** Index to the beginning of the Red channel data  */
private const val PPG_RED_OFFSET = 0
/** Index to the beginning of the IR channel data  */
private const val PPG_IR_OFFSET = 1
/** Flag for poor skin contact  */
private const val PPG_POOR_SKIN_CONTACT_FLAG = 1
/** AD value unit */
private const val PPG_UNIT = 78125

/** Berry pulse oximeter sends only one sample */
private const val BERRY_NUM_SAMPLES = 1
/** Berry pulse oximeter PPG invalid value */
private const val BERRY_PPG_INVALID_VALUE = 0

/** Nonin3150 PPG data has 25 samples per packet */
private const val NONIN_3150_PPG_SAMPLES = 25
/** Nonin 3150 PPG sampling rate is 75Hz */
private const val NONIN_3150_PPG_SAMPLING_RATE = 75
/** Nonin 3150 PPG data is 16bit wide for each data point */
private const val NONIN_3150_PPG_SAMPLE_SIZE_IN_BIT = 16
/** Nonin 3150 PPG data sample index start */
private const val NONIN_3150_PPG_DATA_START_IDX = 1
/** Nonin 3150 PPG data sample index end */
private const val NONIN_3150_PPG_DATA_END_IDX = 50
/** Length of PPG data in bytes */
private const val NONIN_3150_PPG_DATA_LEN = 53
/** Three PPG packet per second */
private const val NONIN_3150_PPG_PACKET_PER_SECOND = 3
