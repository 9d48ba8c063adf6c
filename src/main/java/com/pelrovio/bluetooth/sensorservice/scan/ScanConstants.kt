package com.pelrovio.bluetooth.sensorservice.scan

//SCAN PARAMETERS
const val DEFAULT_SCAN_TIMEOUT = 10000L //in ms
/**
 * Lead-off and poor skin contact statuses are both read from byte 8.
 */
const val LEAD_OFF_STATUS_BYTE_INDEX = 8 //the byte position of the lead status field
const val POOR_SKIN_CONTACT_STATUS_BYTE_INDEX = 8
/**
 * startScan requires a timeout strictly greater than this.
 */
const val MINIMUM_SCAN_DURATION = 0 //in ms

//OXYSMART PULSE OXIMETER
const val OXYSMART_PULSE_OXIMETER_NAME_STRING = "OxySmart"
/**
 * Matches the name, whitespace and digits, e.g. "OxySmart 123".
 */
val OXYSMART_PULSE_OXIMETER_NAME_REGEX = Regex("$OXYSMART_PULSE_OXIMETER_NAME_STRING\\s[0-9]+")
const val OXYSMART_MANUFACTURER_NAME = "Shenzhen Creative Industry Co.,Ltd"

//BERRY PULSE OXIMETER
const val BERRY_NAME_STRING = "BerryMed"
val BERRY_NAME_REGEX = Regex(BERRY_NAME_STRING)
/**
 * Company identifiers are the 16-bit values carried in manufacturer-specific advertisement data.
 */
const val BERRY_COMPANY_IDENTIFIER = 0x0131

//WEIGHT SCALE
const val UNIQUE_WEIGHT_SCALE_NAME_STRING1 = "BodyFat Scale1"
const val UNIQUE_WEIGHT_SCALE_NAME_STRING2 = "HeartRate Scale"

//BP2 BLOOD PRESSURE MONITOR
const val BP2_NAME_STRING = "BP2"
const val BP2A_NAME_STRING = "BP2A"
/**
 * Anchored: accepts "BP2 7" or "BP2A 42", nothing before or after.
 */
val BP2_BLOOD_PRESSURE_MONITOR_NAME_REGEX = Regex("^($BP2_NAME_STRING|$BP2A_NAME_STRING)\\s[0-9]+\$")

//NONIN 3150 PULSE OXIMETER
const val NONIN_3150_PULSE_OXIMETER_NAME_STRING = "Nonin3150"
/**
 * Anchored: accepts e.g. "Nonin3150_123".
 */
val NONIN_3150_NAME_REGEX = Regex("^${NONIN_3150_PULSE_OXIMETER_NAME_STRING}_[0-9]+\$")

//BIOLAND DEVICES
val G427B_GLUCOSE_METER_NAME_STRING = "Bioland-BGM"

//DMT-4735b THERMOMETER
const val DMT_4735B_THERMOMETER_NAME_STRING = "DMT-4735b"
val DMT_4735B_THERMOMETER_NAME_REGEX = Regex(DMT_4735B_THERMOMETER_NAME_STRING)

//APPEARANCE TYPE
const val ADVERTISEMENT_APPEARANCE_TYPE_VALUE = 0x19.toByte()
const val WRIST_WORN_PULSE_OXIMETER_APPEARANCE_VALUE = 0x0C42
/**
 * Appearance is a two-byte value; the two indices address its bytes.
 */
const val ADVERTISEMENT_APPEARANCE_VALUE_LENGTH = 2
const val ADVERTISEMENT_APPEARANCE_VALUE_IDX1 = 0
const val ADVERTISEMENT_APPEARANCE_VALUE_IDX2 = 1

//BIOLAND BLOOD PRESSURE MONITOR
const val BIOLAND_BLOOD_PRESSURE_MONITOR_NAME_STRING = "Bioland-BPM"
const val BIOLAND_COMPANY_IDENTIFIER = 0xA644 //42564

//SIBEL DEVICES
const val SIBEL_COMPANY_IDENTIFIER = 0x09ED

//TIANSHENG WEIGHT SCALE
const val TIANSHENG_WEIGHT_SCALE_NAME_STRING = "Chipsea-BLE"
const val TIANSHENG_COMPANY_IDENTIFIER = 0xF0FF
