package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.SensorService
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import java.util.Observable

/**
 * Abstract Data stream observer class for any classes for data stream updates
 */
open class DataStreamObserver : SensorService.Observer() {

    /**
     * Looked up on every access and tagged with the runtime subclass.
     */
    val logger: Logger get() = LoggerFactory.getLogger(this::class)

    /**
     * Final so that every update goes through the address check and dispatch below. A null or
     * non-DataPackage argument throws on the cast, so register only with observables that pass
     * DataPackage.
     */
    final override fun update(o: Observable?, arg: Any?) {
        val dataPackage = arg as DataPackage

        // Packages from addresses that are not known sensors are logged and dropped, so handlers
        // always get a non-null sensor.
        val sensor = SensorService.scanManager.findKnownSensor(dataPackage.address)
        if (sensor == null) {
            logger.error("Source of the data package is unknown. Expected sensor address is ${dataPackage.address}")
            return
        }

        // The first matching branch wins. Any other package type is ignored, so a new DataPackage
        // subclass needs its own branch and handler.
        when (dataPackage) {
            is PIDataPackage -> onPIDataUpdated(sensor, dataPackage)
            is PRDataPackage -> onPRDataUpdated(sensor, dataPackage)
            is SpO2DataPackage -> onSpO2DataUpdated(sensor, dataPackage)
            is EcgDataPackage -> onEcgDataUpdated(sensor, dataPackage)
            is BioZDataPackage -> onBioZDataUpdated(sensor, dataPackage)
            is AccelDataPackage -> onAccelDataUpdated(sensor, dataPackage)
            is PpgDataPackage -> onPpgDataUpdated(sensor, dataPackage)
            is TempDataPackage -> onTempDataUpdated(sensor, dataPackage)
            is StepCountDataPackage -> onStepCountDataUpdated(sensor, dataPackage)
            is FallCountDataPackage -> onFallCountDataUpdated(sensor, dataPackage)
            is HealthDataPackage -> onHealthDataUpdated(sensor, dataPackage)
            is BloodPressureDataPackage -> onBloodPressureDataUpdated(sensor, dataPackage)
            is WeightDataPackage -> onWeightDataUpdated(sensor, dataPackage)
            is GlucoseDataPackage -> onBloodGlucoseDataUpdated(sensor, dataPackage)
            else -> return
        }
    }

    /**
     * Every handler does nothing by default, so subclasses override only the ones they need.
     */
    open fun onSpO2DataUpdated(sensor: Sensor, dataPackage: SpO2DataPackage) {
        // default implementation ignores the update
    }

    open fun onEcgDataUpdated(sensor: Sensor, dataPackage: EcgDataPackage) {
        // default implementation ignores the update
    }

    open fun onBioZDataUpdated(sensor: Sensor, dataPackage: BioZDataPackage) {
        // default implementation ignores the update
    }

    open fun onPpgDataUpdated(sensor: Sensor, dataPackage: PpgDataPackage) {
        // default implementation ignores the update
    }

    open fun onAccelDataUpdated(sensor: Sensor, dataPackage: AccelDataPackage) {
        // default implementation ignores the update
    }

    open fun onTempDataUpdated(sensor: Sensor, dataPackage: TempDataPackage) {
        // default implementation ignores the update
    }

    open fun onStepCountDataUpdated(sensor: Sensor, dataPackage: StepCountDataPackage) {
        // default implementation ignores the update
    }

    open fun onFallCountDataUpdated(sensor: Sensor, dataPackage: FallCountDataPackage) {
        // default implementation ignores the update
    }

    open fun onHealthDataUpdated(sensor: Sensor, dataPackage: HealthDataPackage) {
        // default implementation ignores the update
    }

    open fun onPIDataUpdated(sensor: Sensor, dataPackage: PIDataPackage) {
        // default implementation ignores the update
    }

    open fun onPRDataUpdated(sensor: Sensor, dataPackage: PRDataPackage) {
        // default implementation ignores the update
    }

    open fun onBloodPressureDataUpdated(sensor: Sensor, dataPackage: BloodPressureDataPackage) {
        // default implementation ignores the update
    }

    open fun onWeightDataUpdated(sensor: Sensor, dataPackage: WeightDataPackage) {
        // default implementation ignores the update
    }

    open fun onBloodGlucoseDataUpdated(sensor: Sensor, dataPackage: GlucoseDataPackage) {
        // default implementation ignores the update
    }
}
