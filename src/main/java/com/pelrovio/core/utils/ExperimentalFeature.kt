package com.pelrovio.core.utils

/**
 * Marks a feature whose support is experimental.
 */
@MustBeDocumented
@Target(AnnotationTarget.FUNCTION)
annotation class ExperimentalFeature
