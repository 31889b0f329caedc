package com.belvoro.ogurec.data

// режим маршрутизации трафика
enum class TrafficMode {

    /**
     * ordinal follows declaration order; reordering changes ordinal and compareTo
     */
    PASSTHROUGH,

    EXCLUDE,

    INCLUDE,
}
