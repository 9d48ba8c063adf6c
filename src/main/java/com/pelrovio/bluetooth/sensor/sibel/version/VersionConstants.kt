/*
 * Indices into VersionBase's split list: major, minor, patch, pre-release.
 */
package com.pelrovio.bluetooth.sensor.sibel.version

const val MAJOR_VERSION_IDX = 0
const val MINOR_VERSION_IDX = 1
const val PATCH_VERSION_IDX = 2
const val PRE_RELEASE_VERSION_IDX = 3
