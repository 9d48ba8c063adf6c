package com.pelrovio.core.utils

/**
 * Marks a sensor whose support is experimental.
 */
@MustBeDocumented
@Target(AnnotationTarget.CLASS)
annotation class ExperimentalSensor
