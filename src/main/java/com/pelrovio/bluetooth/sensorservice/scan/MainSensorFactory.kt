/*
 * Turns Bluetooth LE scan results into concrete Sensor objects. verifySensorType classifies a
 * ScanResult by checking, in a fixed order, the advertised name, manufacturer-specific data, Sibel
 * packet fields and service UUIDs against per-model rules. The scan-based createSensor accepts a
 * result only if that classification equals the requested SensorType. It then builds the model's
 * class with the BluetoothDevice and Context and lets that sensor parse the scan result. The
 * second createSensor skips classification and builds a sensor directly from a device and a
 * display name, and every sensor built here shares the one Context the factory holds weakly.
 */
package com.pelrovio.bluetooth.sensorservice.scan

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pelrovio.bluetooth.sensor.AdvertisementPacketVersion
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.biolandbloodpressuremonitor.BiolandBloodPressureMonitor
import com.pelrovio.bluetooth.sensor.bloodpressuremonitor.bp2bloodpressuremonitor.BP2BloodPressureMonitor
import com.pelrovio.bluetooth.sensor.glucosemeter.g427bglucosemeter.G427BGlucoseMeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.berrypulseoximeter.BerryPulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.nonin3150pulseoximeter.Nonin3150PulseOximeter
import com.pelrovio.bluetooth.sensor.pulseoximeter.oxysmartpulseoximeter.OxySmartPulseOximeter
import com.pelrovio.bluetooth.sensor.sibel.SibelSensor
import com.pelrovio.bluetooth.sensor.sibel.adam.AdamSensor
import com.pelrovio.bluetooth.sensor.sibel.chest.ChestSensor
import com.pelrovio.bluetooth.sensor.sibel.limb.LimbSensor
import com.pelrovio.bluetooth.sensor.thermometer.dmt4735bthermometer.DMT4735BThermometer
import com.pelrovio.bluetooth.sensor.weightscale.tianshengweightscale.TianshengWeightScale
import com.pelrovio.bluetooth.sensor.weightscale.uniqueweightscale.UniqueWeightScale
import com.pelrovio.bluetooth.sensorservice.UnsupportedSensorTypeException
import com.pelrovio.bluetooth.sensorservice.connection.BERRY_PULSE_OXIMETER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.NONIN_3150_PULSE_OXIMETER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.G427B_GLUCOSE_METER_SERVICE
import com.pelrovio.bluetooth.sensorservice.connection.BIOLAND_BLOOD_PRESSURE_MONITOR_SERVICE
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.sensor.SensorType
import java.lang.ref.WeakReference
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Holds the Context only weakly; every sensor built here receives the Context read through the
 * context property at the moment it is constructed.
 */
class MainSensorFactory(context: Context) : SensorFactory{
    /**
     * Because this is a custom getter, LoggerFactory.getLogger is called again on every access
     * rather than once per factory instance.
     */
    private val logger: Logger get() = LoggerFactory.getLogger(SensorFactory::class)

    private val contextReference = WeakReference(context)
    /**
     * Each read dereferences the weak reference; if the Context has been garbage-collected, the !!
     * throws NullPointerException, so every sensor construction depends on the caller keeping the
     * Context alive.
     */
    private val context get() = contextReference.get()!!

    /**
     * Returns null when classification disagrees with the requested type or when an
     * UnsupportedSensorTypeException escapes construction or parsing; otherwise the returned
     * sensor has already parsed this scan result.
     */
    override fun createSensor(sensorType: SensorType, scanResult: ScanResult): Sensor? {
        // verifySensorType may return null, and null never equals a SensorType, so an unrecognised
        // advertisement is rejected here as well. For example, asking for LIMB with a result
        // classified as CHEST logs an error and returns null.
        if (verifySensorType(scanResult) != sensorType) {
            logger.error("Scan result is not from given sensor type($sensorType)")
            return null
        }

        return try{
                // The when has no else branch, so a new SensorType entry needs a case here and in
                // the device-based createSensor. CHEST, LIMB and their neonate variants share a
                // class each and receive the type so the variant is kept.
                when (sensorType) {
                SensorType.OXY_SMART_PULSE_OXIMETER -> createOxySmartPulseOximeter(scanResult)
                SensorType.BERRY_PULSE_OXIMETER -> createBerryPulseOximeter(scanResult)
                SensorType.NONIN_3150_PULSE_OXIMETER -> createNonin3150PulseOximeter(scanResult)
                SensorType.CHEST, SensorType.CHEST_NEONATE -> createChestSensor(scanResult, sensorType)
                SensorType.LIMB, SensorType.LIMB_NEONATE -> createLimbSensor(scanResult, sensorType)
                SensorType.ADAM -> createAdamSensor(scanResult)
                SensorType.BP2_BLOOD_PRESSURE_MONITOR -> createBP2BloodPressureMonitor(scanResult)
                SensorType.UNIQUE_WEIGHT_SCALE -> createUniqueWeightScale(scanResult)
                SensorType.G427B_GLUCOSE_METER -> createG427BGlucoseMeter(scanResult)
                SensorType.DMT_4735B_THERMOMETER -> createDMT4735BThermometer(scanResult)
                SensorType.BIOLAND_BLOOD_PRESSURE_MONITOR -> createBiolandBloodPressureMonitor(scanResult)
                SensorType.TIANSHENG_WEIGHT_SCALE -> createTianshengWeightScale(scanResult)
        }
        } catch (e: UnsupportedSensorTypeException) {
            // Of the exceptions, only UnsupportedSensorTypeException is turned into null; any
            // other exception from a constructor or parseScanResult propagates to the caller.
            logger.error("Scan result could not be identified as Sensor")
            null
        }

    }


    /**
     * Builds a sensor for a device already known by type and name; nothing is verified against the
     * device and no advertisement is parsed, so the result is never null.
     */
    override fun createSensor(
        sensorType: SensorType,
        device: BluetoothDevice,
        name: String
    ): Sensor {

        // The apply block sets the caller's name on whichever sensor the when produced, so every
        // branch returns a named sensor.
        return when (sensorType) {
            SensorType.OXY_SMART_PULSE_OXIMETER -> OxySmartPulseOximeter(device, context)
            SensorType.BERRY_PULSE_OXIMETER -> BerryPulseOximeter(device, context)
            SensorType.NONIN_3150_PULSE_OXIMETER -> Nonin3150PulseOximeter(device, context)
            SensorType.CHEST, SensorType.CHEST_NEONATE -> ChestSensor(device, context, sensorType)
            SensorType.LIMB, SensorType.LIMB_NEONATE -> LimbSensor(device, context, sensorType)
            SensorType.ADAM -> AdamSensor(device, context)
            SensorType.BP2_BLOOD_PRESSURE_MONITOR -> BP2BloodPressureMonitor(device, context)
            SensorType.UNIQUE_WEIGHT_SCALE -> UniqueWeightScale(device, context)
            SensorType.G427B_GLUCOSE_METER -> G427BGlucoseMeter(device, context)
            SensorType.DMT_4735B_THERMOMETER -> DMT4735BThermometer(device, context)
            SensorType.BIOLAND_BLOOD_PRESSURE_MONITOR -> BiolandBloodPressureMonitor(device, context)
            SensorType.TIANSHENG_WEIGHT_SCALE -> TianshengWeightScale(device, context)
        }.apply { this.name = name }

    }

    /**
     * Every scan-based helper follows the same order: construct with the scan's device and the
     * shared Context, then call parseScanResult so the sensor holds the advertised data before
     * createSensor returns it.
     */
    private fun createLimbSensor(scanResult: ScanResult, sensorType: SensorType): Sensor {
        val device = scanResult.device
        val sensor = LimbSensor(device, context, sensorType)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    /**
     * Passing sensorType through lets CHEST and CHEST_NEONATE build the same class while keeping
     * the requested type.
     */
    private fun createChestSensor(scanResult: ScanResult, sensorType: SensorType): Sensor {
        val device = scanResult.device
        val sensor = ChestSensor(device, context, sensorType)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    private fun createAdamSensor(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = AdamSensor(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    /**
     * The Berry record was already checked by verifySensorType inside createSensor; here it is
     * only parsed, not checked again.
     */
    private fun createBerryPulseOximeter(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = BerryPulseOximeter(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    private fun createOxySmartPulseOximeter(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = OxySmartPulseOximeter(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    private fun createNonin3150PulseOximeter(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = Nonin3150PulseOximeter(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }


    private fun createUniqueWeightScale(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = UniqueWeightScale(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    private fun createCheckMePulseOximeter(scanResult: ScanResult): Sensor {
        TODO("AS-403")
    }

    private fun createBP2BloodPressureMonitor(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = BP2BloodPressureMonitor(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    private fun createG427BGlucoseMeter(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = G427BGlucoseMeter(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    private fun createDMT4735BThermometer(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = DMT4735BThermometer(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    private fun createBiolandBloodPressureMonitor(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = BiolandBloodPressureMonitor(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    private fun createTianshengWeightScale(scanResult: ScanResult): Sensor {
        val device = scanResult.device
        val sensor = TianshengWeightScale(device, context)
        sensor.parseScanResult(scanResult)
        return sensor
    }

    /**
     * Classifies by family first, then by model; the first family whose check passes decides the
     * outcome, and a model miss inside it returns null without trying later families. A record
     * that passes the Sibel check therefore never reaches the pulse-oximeter, scale,
     * blood-pressure, glucose or thermometer checks, even when the Sibel branch itself returns
     * null.
     */
    override fun verifySensorType(scanResult: ScanResult): SensorType? {
        if (verifySibelSensor(scanResult)) {
            // verifySibelSensor returns false for a null scan record, so this !! only runs when a
            // record exists; the same holds for each later branch and its family check.
            val scanRecord = scanResult.scanRecord!!

            // check manuf type
            if (scanRecord.manufacturerSpecificData == null) return null

            // check advertising packet version
            if (SibelSensor.extractAdvertisingPacketVersionFromScanRecord(scanRecord)
                    .value < AdvertisementPacketVersion.MIN.value
            ) return null
            // Together with the check above, the version must lie within MIN..MAX inclusive: a
            // value equal to MIN or MAX passes, while one below MIN or above MAX returns null
            // before the sensor type is read.
            if (SibelSensor.extractAdvertisingPacketVersionFromScanRecord(scanRecord)
                    .value > AdvertisementPacketVersion.MAX.value
            ) return null

            // check sensor type
            try {
                // An UnsupportedSensorTypeException from extractSensorType is mapped to null, so
                // an unsupported type yields an unclassified result rather than an exception.
                return SibelSensor.extractSensorType(scanRecord)
            } catch (e: UnsupportedSensorTypeException) {
                // no sensor type found
                return null
            }
        } else if (verifyPulseOximeter(scanResult)) {
            val scanRecord = scanResult.scanRecord!!
            try {
                // The model checks run in this order, so a name that passes both the OxySmart and
                // Berry checks is reported as OXY_SMART_PULSE_OXIMETER. The family check already
                // ran these same checks, so each is evaluated again here.
                return if (verifyOxySmartPulseOximeter(scanRecord)) {
                    SensorType.OXY_SMART_PULSE_OXIMETER
                } else if (verifyBerryPulseOximeter(scanRecord)) {
                    SensorType.BERRY_PULSE_OXIMETER
                } else if (verifyNonin3150PulseOximeter(scanRecord)) {
                    SensorType.NONIN_3150_PULSE_OXIMETER
                } else null
            } catch (e: UnsupportedSensorTypeException) {
                return null
            }
        } else if (verifyWeightScale(scanResult)) {
            val scanRecord = scanResult.scanRecord!!
            try {
                // Unique is tried before Tiansheng, so Unique wins when both checks pass.
                return if (verifyUniqueWeightScale(scanRecord)) {
                    SensorType.UNIQUE_WEIGHT_SCALE
                } else if (verifyTianshengWeightScale(scanRecord)) {
                    SensorType.TIANSHENG_WEIGHT_SCALE
                } else null
            } catch (e: UnsupportedSensorTypeException) {
                return null
            }
        } else if (verifyBloodPressureMonitor(scanResult)) {
            val scanRecord = scanResult.scanRecord!!
            try {
                // BP2 matches by name pattern alone and is tried first, so a Bioland device whose
                // name also fits the BP2 pattern is reported as BP2.
                return if (verifyBP2BloodPressureMonitor(scanRecord)) {
                    SensorType.BP2_BLOOD_PRESSURE_MONITOR
                } else if (verifyBiolandBloodPressureMonitor(scanRecord)) {
                    SensorType.BIOLAND_BLOOD_PRESSURE_MONITOR
                } else null
            } catch (e: UnsupportedSensorTypeException) {
                return null
            }
        } else if (verifyGlucoseMeter(scanResult)) {
            val scanRecord = scanResult.scanRecord!!
            try {
                return if (verifyG427BGlucoseMeter(scanRecord)) {
                    SensorType.G427B_GLUCOSE_METER
                } else null
            } catch (e: UnsupportedSensorTypeException) {
                return null
            }
        } else if (verifyThermometer(scanResult)) {
            val scanRecord = scanResult.scanRecord!!
            try {
                return if (verifyDMT4735BThermometer(scanRecord)) {
                    SensorType.DMT_4735B_THERMOMETER
                } else null
            } catch (e: UnsupportedSensorTypeException) {
                return null
            }
        } else {
            // No family recognised the record, which includes every result with a null scan
            // record, so the result is unclassified.
            return null
        }
    }

    /**
     * A Sibel candidate needs a scan record, a name from either the BluetoothDevice or the record,
     * and manufacturer-specific data with a non-null entry under SibelSensor.COMPANY_IDENTIFIER.
     * Packet version and sensor type are checked later, in verifySensorType.
     */
    private fun verifySibelSensor(scanResult: ScanResult): Boolean {

        if (scanResult.scanRecord == null) {
            return false
        }

        val scanRecord = scanResult.scanRecord!!

        // Either name source is enough; the empty branch lets the method continue, and only a
        // device with neither name is rejected.
        if (scanResult.device.name != null || scanRecord.deviceName != null) {
            // device has a name
        } else {
            return false
        }

        // verify manufacturer data
        if (scanRecord.manufacturerSpecificData == null) return false

        val data = scanRecord.manufacturerSpecificData!!

        // manufacturerSpecificData is a SparseArray keyed by company identifier; indexOfKey is
        // negative when the key is absent, and a present key mapped to null is rejected too.
        if (data.indexOfKey(SibelSensor.COMPANY_IDENTIFIER) >= 0) {
            if (data.get(SibelSensor.COMPANY_IDENTIFIER) != null) {
                return true
            } else {
                return false
            }
        }

        return false
    }

    private fun verifyPulseOximeter(scanResult: ScanResult): Boolean{

        if (scanResult.scanRecord == null) return false

        val scanRecord = scanResult.scanRecord!!

        // Nameless records are rejected here because the OxySmart, Berry and Nonin checks read
        // deviceName with !!; the record passes if any model check below accepts it.
        if (scanRecord.deviceName == null) return false

        return verifyOxySmartPulseOximeter(scanRecord) || verifyBerryPulseOximeter(scanRecord) || verifyNonin3150PulseOximeter(
            scanRecord
        ) || verifyCheckMePulseOximeter(scanRecord)
    }

    private fun verifyBloodPressureMonitor(scanResult: ScanResult): Boolean{

        if (scanResult.scanRecord == null) return false

        val scanRecord = scanResult.scanRecord!!

        // The BP2 check guards a null name itself, but the Bioland check reads deviceName with !!,
        // so this test must come before either is called.
        if (scanRecord.deviceName == null) return false

        return verifyBP2BloodPressureMonitor(scanRecord) || verifyBiolandBloodPressureMonitor(scanRecord)
    }

    private fun verifyThermometer(scanResult: ScanResult): Boolean{

        if (scanResult.scanRecord == null) return false

        val scanRecord = scanResult.scanRecord!!

        // The model check reads deviceName with !!, so a nameless record is rejected first.
        if (scanRecord.deviceName == null) return false

        return verifyDMT4735BThermometer(scanRecord)
    }

    /**
     * containsMatchIn accepts a match anywhere in the name unless the pattern is anchored, and the
     * name is the only criterion: no manufacturer data or service UUID is checked.
     */
    private fun verifyOxySmartPulseOximeter(scanRecord: ScanRecord): Boolean{
        return OXYSMART_PULSE_OXIMETER_NAME_REGEX.containsMatchIn(scanRecord.deviceName!!)
    }

    /**
     * A Berry oximeter must pass three tests in order: the name pattern, a non-null manufacturer
     * entry under BERRY_COMPANY_IDENTIFIER, and BERRY_PULSE_OXIMETER_SERVICE among the advertised
     * service UUIDs. Failing any one returns false.
     */
    private fun verifyBerryPulseOximeter(scanRecord: ScanRecord): Boolean{
        if (!BERRY_NAME_REGEX.containsMatchIn(scanRecord.deviceName!!)) return false

        if (scanRecord.manufacturerSpecificData == null) return false
        val msd = scanRecord.manufacturerSpecificData!!

        if (msd.indexOfKey(BERRY_COMPANY_IDENTIFIER) >= 0) {
            if (msd.get(BERRY_COMPANY_IDENTIFIER) != null) {
            } else {
                return false
            }
        } else {
            return false
        }

        // serviceUuids may be null; the safe call then yields null and the method returns false,
        // the same as when no advertised UUID matches.
        val uuid = scanRecord.serviceUuids?.firstOrNull { it.uuid == BERRY_PULSE_OXIMETER_SERVICE }

        return uuid != null

    }

    /**
     * Nonin needs only the name pattern and its service UUID; manufacturer data is not examined.
     */
    private fun verifyNonin3150PulseOximeter(scanRecord: ScanRecord): Boolean{
        if (!NONIN_3150_NAME_REGEX.containsMatchIn(scanRecord.deviceName!!)) return false

        val uuid = scanRecord.serviceUuids?.firstOrNull { it.uuid == NONIN_3150_PULSE_OXIMETER_SERVICE }

        return uuid != null

    }

    /**
     * The name pattern alone identifies this thermometer, so its caller must have rejected a null
     * name first.
     */
    private fun verifyDMT4735BThermometer(scanRecord: ScanRecord): Boolean{
        return DMT_4735B_THERMOMETER_NAME_REGEX.containsMatchIn(scanRecord.deviceName!!)
    }

    /**
     * Extracts all kinds of Advertisement Infos (=AD) found in a device. Each advertisement info
     * consist of the message length, advertisement type AND the actual advertisement data, which
     * is then mapped to the advertisement type key of a dictionary. There can be multiple advertisement
     * types in a device so those will be returned as dictionary pairs.
     */
    private fun extractAdvertisementInfoTypes(data: ByteArray): HashMap<Byte, ByteArray> {
        val advertisementInfoDictionary = HashMap<Byte, ByteArray>()
        var idx = 0
        var len = 0
        while (idx < data.size) {
            len = data[idx].toInt()
            if (len == 0) break // reserved (therefore invalid) value

            len -= 1 // to skip reading the length

            idx += 1 // move to content after length aka the type

            val adType = data[idx]
            idx += 1

            val dataBytes = data.copyOfRange(idx, idx + len)
            advertisementInfoDictionary[adType] = dataBytes

            idx += len // to prepare for the next while loop
        }

        return advertisementInfoDictionary
    }

    /**
     * Unlike the other model checks, this one guards deviceName itself, so it returns false
     * instead of throwing when given a nameless record.
     */
    private fun verifyBP2BloodPressureMonitor(scanRecord: ScanRecord): Boolean {
         // just use name
        if (scanRecord.deviceName == null) {
            return false
        } else return BP2_BLOOD_PRESSURE_MONITOR_NAME_REGEX.containsMatchIn(scanRecord.deviceName!!)
    }

    private fun verifyWeightScale(scanResult: ScanResult): Boolean{

        if (scanResult.scanRecord == null) return false

        val scanRecord = scanResult.scanRecord!!

        // The Tiansheng check reads deviceName with !!, so a nameless record is rejected first.
        if (scanRecord.deviceName == null) return false

        return verifyUniqueWeightScale(scanRecord) || verifyTianshengWeightScale(scanRecord)

    }

    /**
     * Compares the full name for equality with either of two fixed names, not a pattern; a null
     * deviceName simply compares unequal, so this check needs no null guard from its caller.
     */
    private fun verifyUniqueWeightScale(scanRecord: ScanRecord): Boolean{
        return UNIQUE_WEIGHT_SCALE_NAME_STRING1 == scanRecord.deviceName || UNIQUE_WEIGHT_SCALE_NAME_STRING2 == scanRecord.deviceName
    }

    private fun verifyCheckMePulseOximeter(scanRecord: ScanRecord): Boolean{
        return false
    }

    private fun verifyGlucoseMeter(scanResult: ScanResult): Boolean{

        if (scanResult.scanRecord == null) return false

        val scanRecord = scanResult.scanRecord!!

        // The model check reads deviceName with !!, so a nameless record is rejected first.
        if (scanRecord.deviceName == null) return false

        return verifyG427BGlucoseMeter(scanRecord)
    }

    /**
     * Requires an exact name, manufacturer data holding either the Bioland or the Sibel company
     * key, and the G427B service UUID. Only the presence of a key is tested, not its value, unlike
     * the Berry and Tiansheng checks.
     */
    private fun verifyG427BGlucoseMeter(scanRecord: ScanRecord): Boolean{
        if (!(G427B_GLUCOSE_METER_NAME_STRING == scanRecord.deviceName!!)) return false

        if (scanRecord.manufacturerSpecificData == null) return false
        val msd = scanRecord.manufacturerSpecificData!!

        // The empty branches fall through to the UUID test when either key is present; only a
        // record with neither key is rejected.
        if (msd.indexOfKey(BIOLAND_COMPANY_IDENTIFIER) >= 0) {
        } else if (msd.indexOfKey(SIBEL_COMPANY_IDENTIFIER) >= 0) {
        } else {
            return false
        }

        val uuid = scanRecord.serviceUuids?.firstOrNull { it.uuid == G427B_GLUCOSE_METER_SERVICE }

        return uuid != null

    }

    /**
     * Applies the same three tests as the G427B check, with its own name constant and
     * BIOLAND_BLOOD_PRESSURE_MONITOR_SERVICE; the manufacturer data may carry either company key.
     */
    private fun verifyBiolandBloodPressureMonitor(scanRecord: ScanRecord): Boolean{
        if (!(BIOLAND_BLOOD_PRESSURE_MONITOR_NAME_STRING == scanRecord.deviceName!!)) return false

        if (scanRecord.manufacturerSpecificData == null) return false
        val msd = scanRecord.manufacturerSpecificData!!

        if (msd.indexOfKey(BIOLAND_COMPANY_IDENTIFIER) >= 0) {
        } else if (msd.indexOfKey(SIBEL_COMPANY_IDENTIFIER) >= 0) {
        } else {
            return false
        }

        val uuid = scanRecord.serviceUuids?.firstOrNull { it.uuid == BIOLAND_BLOOD_PRESSURE_MONITOR_SERVICE }

        return uuid != null
    }

    /**
     * Accepts an exact name plus a non-null manufacturer entry under TIANSHENG_COMPANY_IDENTIFIER;
     * no service UUID is required.
     */
    private fun verifyTianshengWeightScale(scanRecord: ScanRecord): Boolean{
        if (!(TIANSHENG_WEIGHT_SCALE_NAME_STRING == scanRecord.deviceName!!)) return false

        if (scanRecord.manufacturerSpecificData == null) return false
        val msd = scanRecord.manufacturerSpecificData!!

        if (msd.indexOfKey(TIANSHENG_COMPANY_IDENTIFIER) >= 0) {
            return msd.get(TIANSHENG_COMPANY_IDENTIFIER) != null // as per docs get returns null if no mapping for the key is found
        } else {
            return false
        }
    }
}
