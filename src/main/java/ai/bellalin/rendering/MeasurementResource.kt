/*
 * Holds a measurement resource's URL, vendor key and parameters, all nullable and mutable.
 */
package ai.bellalin.rendering

data class MeasurementResource(var url: String? = null,
                                        var vendorKey: String? = null,
                                        var parameters: String? = null)
