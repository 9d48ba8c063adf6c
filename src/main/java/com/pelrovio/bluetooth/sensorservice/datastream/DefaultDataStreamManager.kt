/*
 * Decodes raw BLE payloads off the caller's thread and broadcasts the decoded packages through
 * java.util.Observable. consumeData queues one task per payload. That task runs every processor
 * mapped to the package type on the same bytes. It drops packages sharing no type with the
 * sensor's streaming set, strips types the sensor offers but is not streaming, and notifies
 * observers. With one worker thread and an unbounded FIFO queue, payloads are handled one at a
 * time in submission order, and observers are called on that worker thread.
 */
package com.pelrovio.bluetooth.sensorservice.datastream

import com.pelrovio.bluetooth.sensorservice.datastream.model.exception.IllegalDataException
import com.pelrovio.bluetooth.sensorservice.datastream.processor.AccelProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.BioZProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.BloodGlucoseProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.BloodPressureProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.EcgProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.FallCountProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.HealthDataProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.PIProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.PRProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.PpgProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.ProcessorBase
import com.pelrovio.bluetooth.sensorservice.datastream.processor.SpO2Processor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.StepCountProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.TempProcessor
import com.pelrovio.bluetooth.sensorservice.datastream.processor.WeightProcessor
import com.pelrovio.core.log.Logger
import com.pelrovio.core.log.LoggerFactory
import com.pelrovio.core.sensor.Sensor
import com.pelrovio.core.utils.toHexString
import java.util.Collections
import java.util.Observable
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor

/**
 * Implementation of a DataStreamManager.
 */
class DefaultDataStreamManager : Observable(), DataStreamManager {

    /**
     * Fetched from the factory on every access and tagged with the interface class, not this
     * class.
     */
    private val logger: Logger get() = LoggerFactory.getLogger(DataStreamManager::class)

    /**
     * Unbounded, so execute does not reject work for lack of capacity; a backlog simply grows if
     * payloads arrive faster than they are decoded.
     */
    private val processWorkQueue: BlockingQueue<Runnable> = LinkedBlockingQueue()
    /**
     * Core and maximum size are both one, so queued tasks never run concurrently.
     */
    private val streamThreadPool = ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, processWorkQueue)

    /**
     * The array order sets the order in which packages from one payload are notified. Package types
     * missing from this map are ignored.
     */
    private val dataStreamProcessor: Map<BlePackageType, Array<ProcessorBase<*>>> = mapOf(
        BlePackageType.OXY_SMART to arrayOf(
            SpO2Processor()
        ),
        BlePackageType.BERRY to arrayOf(
            SpO2Processor(),
            PRProcessor(),
            PIProcessor(),
            PpgProcessor()
        ),
        BlePackageType.ECG to arrayOf(
            EcgProcessor()
        ),
        BlePackageType.BIOZ to arrayOf(
            BioZProcessor()
        ),
        BlePackageType.ACCEL to arrayOf(
            AccelProcessor()
        ),
        BlePackageType.TEMP to arrayOf(
            TempProcessor()
        ),
        BlePackageType.PPG to arrayOf(
            PpgProcessor()
        ),
        BlePackageType.STEP_COUNT to arrayOf(
            StepCountProcessor()
        ),
        BlePackageType.FALL_COUNT to arrayOf(
            FallCountProcessor()
        ),
        BlePackageType.HEALTH_DATA to arrayOf(
            HealthDataProcessor()
        ),
        BlePackageType.BP2 to arrayOf(
            PRProcessor(),
            BloodPressureProcessor()
        ),
        BlePackageType.NONIN_OXIMETRY to arrayOf(
            SpO2Processor(),
            PRProcessor(),
            PIProcessor()
        ),
        BlePackageType.NONIN_PPG to arrayOf(
            PpgProcessor()
        ),
        BlePackageType.CHECKME to arrayOf(
            SpO2Processor(),
            PRProcessor(),
            PIProcessor(),
            PpgProcessor(),
            StepCountProcessor(),
            AccelProcessor()
        ),
        BlePackageType.UNIQUE_WEIGHT_SCALE to arrayOf(
            WeightProcessor()
        ),
        BlePackageType.G427B_GLUCOSE_METER to arrayOf (
            BloodGlucoseProcessor()
        ),
        BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_PROGRESS to arrayOf(
            BloodPressureProcessor()
        ),
        BlePackageType.BIOLAND_BLOOD_PRESSURE_MONITOR_RESULT to arrayOf(
            PRProcessor(),
            BloodPressureProcessor()
        ),
        BlePackageType.TIANSHENG_WEIGHT_SCALE to arrayOf(
            WeightProcessor()
        )
    )

    /**
     * Returns at once; the task reads the same array later, so callers must not change it
     * afterwards.
     */
    override fun consumeData(sensor: Sensor, blePackageType: BlePackageType, data: ByteArray) {
        streamThreadPool.execute {
            // A package type with no entry yields null here, and the payload is dropped without
            // any log. A BERRY payload yields up to four packages, notified in the order SpO2, PR,
            // PI, PPG.
            dataStreamProcessor[blePackageType]?.forEach { processor ->
                lateinit var dataPackage: DataPackage

                try {
                    // A sensor that is not Streamable throws ClassCastException here, which the
                    // catch logs as an error before skipping this processor.
                    val destinationSensor = sensor as Streamable
                    dataPackage = processor.unmarshalData(data, sensor)
                    // Skip packages that carry none of the data types the sensor is streaming
                    if (Collections.disjoint(
                            dataPackage.data.keys,
                            destinationSensor.streamingDataTypes
                        )
                    ) {
                        // Acts like continue: only this processor's package is skipped, and later
                        // processors still run.
                        return@forEach
                    }

                    // Mutates the package's data map in place before observers see it.
                    filterDataPackage(dataPackage, destinationSensor)
                } catch (e: Exception) {
                    // IllegalDataException goes to debug level, while any other failure goes to
                    // error level with the payload as hex.
                    if (e is IllegalDataException) {
                        logger.debug("The data could be processed, but won't be notified: ${data.toHexString()}", e)
                    } else {
                        logger.error("The data could not be processed: ${data.toHexString()}", e)
                    }
                    return@forEach
                }

                // Reached only after the try block assigned dataPackage, so the lateinit read
                // cannot fail here.
                notifyDataStreamObserver(dataPackage)
            }
        }
    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, and it clears the
     * flag itself, so every call must set it first.
     */
    override fun notifyObservers(arg: Any?) {
        setChanged()
        super.notifyObservers(arg)
    }

    private fun notifyDataStreamObserver(dataPackage: DataPackage) {
        notifyObservers(dataPackage)
    }

    /**
     * Observable ignores an observer that is already registered, so adding twice still gives one
     * notification per package.
     */
    override fun addDataStreamObserver(observer: DataStreamObserver) {
        addObserver(observer)
    }

    override fun deleteDataStreamObserver(observer: DataStreamObserver) {
        deleteObserver(observer)
    }

    /**
     * Removes every registered observer at once.
     */
    override fun clearDataStreamObserver() {
        deleteObservers()
    }

    /**
     * Removes the types the sensor offers but is not streaming. Example: with available {SpO2, PR,
     * PI} and streaming {SpO2}, PR and PI are removed. Keys absent from availableDataTypes are
     * kept.
     */
    private fun filterDataPackage(dataPackage: DataPackage, streamable: Streamable) {
        val dataTypesToFilter =
            streamable.availableDataTypes.filter { !streamable.streamingDataTypes.contains(it) }

        for (d in dataTypesToFilter) {
            // Removing a key the map does not hold has no effect.
            dataPackage.data.remove(d)
        }
    }
}
