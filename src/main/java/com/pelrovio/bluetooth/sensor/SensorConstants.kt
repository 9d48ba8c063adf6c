package com.pelrovio.bluetooth.sensor

const val HUNDRED_PERCENT_IN_DOUBLE = 100.0

/**
 * Negative, so it cannot be confused with a real read interval.
 */
const val DISABLE_RSSI_UPDATE = -1
const val DEFAULT_RSSI_READ_INTERVAL: Long = 1000

const val COMPANY_IDENTIFIER_MAP_THRESHOLD = 0

/**
 * The low seven bits hold the level and the top bit the charging flag: 0xE4 gives level 0x64 = 100
 * with charging set.
 */
const val BATTERY_LEVEL_MASK = 0x7F.toByte()
/**
 * 0x80 does not fit a signed Byte and becomes -128.
 */
const val CHARGING_STATUS_MASK = 0x80.toByte()
const val PMIC_MODULE_STATUS_MASK = 0x01.toByte()
const val ALL_MODULE_AVAILABLE_MASK = 0x00.toByte()
const val MAX_BATTERY_LEVEL = 100.0

const val NAND_FLASH_MODULE_STATUS_MASK = 0x02.toByte()
const val NAND_FLASH_MEMORY_MODULE_AVAILABLE = 0x00.toByte()

const val CHEST_TEMP_MODULE_STATUS_MASK = 0x10.toByte()

/**
 * BIOP and LIMB_TEMP both use bit 0x08, and IMU and PPG both use 0x04, so a set bit alone does not
 * say which module it is.
 */
const val BIOP_MODULE_STATUS_MASK = 0x08.toByte()
const val IMU_MODULE_STATUS_MASK = 0x04.toByte()

const val LIMB_TEMP_MODULE_STATUS_MASK = 0x08.toByte()
const val PPG_MODULE_STATUS_MASK = 0x04.toByte()

const val MEMORY_STATUS_MASK = 0x01.toByte()

const val DEFAULT_CONNECTION_TIMEOUT: Long = 30000


//
// OxySmartPulseOximeter
//
const val OXYSMART_PULSE_OXIMETER_BATTERY_MASK : Int = 0x03
/**
 * The two-bit mask gives levels 0 to 3, so 3.0 is the top level; e.g. level 2 / 3.0 ≈ 0.67.
 */
const val OXYSMART_PULSE_OXIMETER_MAX_BATTERY_LEVEL : Double = 3.0
// Lengths of the packet, depending on type
const val OXYSMART_PULSE_OXIMETER_MIN_PACKAGE_LENGTH : Int = 5
const val OXYSMART_PULSE_OXIMETER_MIN_SPO2PACKAGE_LENGTH : Int = 12

// The query command for getting the device info from the pulse oximeter
val OXYSMART_PULSE_OXIMETER_COMMAND_QUERY_VERSIONS : ByteArray = byteArrayOf(
        0xAA.toByte(),        // OxySmartPulseOximeter header 0: 0xAA
        0x55.toByte(),        // OxySmartPulseOximeter header 1: 0x55
        0xF0.toByte(),        // Package type: Version number
        0x02.toByte(),        // Command word
        0x81.toByte(),        // Data
        0x19.toByte()         // Check sum
)

// Package type defines. The package type is one of the bytes in the response packet
// and tells whether it contains device info, battery info, SpO2 data etc.
const val OXYSMART_PULSE_OXIMETER_TOKEN_DEVICE_INFO : Byte = 0xF0.toByte()
const val OXYSMART_PULSE_OXIMETER_TOKEN_DATA : Byte = 0x0F.toByte()

// Data types contained within the above package types. E.g., if we register a package of
// package type OXYSMART_PULSE_OXIMETER_TOKEN_DATA, and inside that package we have a byte with a
// certain value (depending on the data type), we know that this package contains battery status
// information. If the package type is OXYSMART_PULSE_OXIMETER_TOKEN_DEVICE_INFO, the data type
// would be e.g., OXYSMART_PULSE_OXIMETER_DATATYPE_VERSIONS for an info packet.
const val OXYSMART_PULSE_OXIMETER_DATATYPE_VERSIONS : Int = 0x01
// No real reason to make the data types below Int or Byte, they should all be potentially negative,
// including 0x03. Will have to handle potentially negative values anyway with SpO2 values when
// converting to string.
const val OXYSMART_PULSE_OXIMETER_DATATYPE_BATTERY : Byte = 0x03.toByte()
const val OXYSMART_PULSE_OXIMETER_DATATYPE_SPO2PARAM : Byte = 0x01.toByte()

// Packet header for data coming via bluetooth. The device info packets start with AA 55,
// and there is an F0 byte somewhere later in the packet. For data packets there is also
// an AA 55 header, followed by a 0F byte somewhere later in the packet.
const val OXYSMART_PULSE_OXIMETER_HEADER1 : Byte = 0xAA.toByte()
const val OXYSMART_PULSE_OXIMETER_HEADER2 : Byte = 0x55.toByte()

// Maximum possible SpO2 value; SpO2 values range 0-100.
const val SPO2_MAX_VALUE : Byte = 100
//
// End of OxySmartPulseOximeter
//


//
// Berry
//
const val BERRY_MIN_PACKAGE_LENGTH : Int = 5
/**
 * Keeps the low nibble: 0xA7 and 0x0F = 0x07; shifting by FOUR_BIT_SHIFT first, 0xA7 shr 4 = 0x0A,
 * gives the high nibble.
 */
const val LOWER_FOUR_BIT_MASK : Int = 0x0f
const val FOUR_BIT_SHIFT : Int = 4
/**
 * Shifting an 8-bit value right by 6 leaves its top two bits, e.g. 0xC5 shr 6 = 3.
 */
const val SIX_BIT_SHIFT : Int = 6
//
// End of Berry
//

const val COMMAND_BYTE_ARRAY_SIZE : Int = 43
